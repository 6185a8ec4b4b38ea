package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {
  /**
   * Not a ChannelState itself, so types outside this hierarchy can also carry these.
   */
  interface HoldsInstalledTool { val channel: Channel; val tool: InstalledTool }
  interface Terminal
  interface Cancelable
  interface Measurable { val progress: ActionProgress }
  /**
   * Sealed, so a when over every state with a target build can be exhaustive.
   */
  sealed interface HasTargetBuild : ChannelState { val build: ToolBuild }
  sealed interface Configuring : ChannelState, HoldsInstalledTool

  /**
   * The update to the target build failed.
   */
  @Serializable
  data class UpdateFailed(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val reason: FailedUpdate.Reason
  ) : HasTargetBuild, HoldsInstalledTool

  object Factory { }
}
