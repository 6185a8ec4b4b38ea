package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {

  /**
   * Configuration step that follows an install or an update of a tool.
   */
  sealed interface Configuring : ChannelState, HoldsInstalledTool

  /**
   * States that already name the build to move to.
   */
  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /**
   * Groups common properties of states that reference an existing installed tool.
   *
   * Used by:
   *
   * - [ChannelState.Configuring]
   *
   * - [ChannelState.UpdatePending]
   */
  interface HoldsInstalledTool {

    val channel: Channel

    /**
     * The locally installed tool that this state references.
     */
    val tool: InstalledTool
  }

  /**
   * State in which a target build has been selected for an installed tool, but the update has not started yet.
   */
  @Serializable
  data class UpdatePending(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class) val directory: Path,
    val reason: UninstallResult
  ) : ChannelState, HasTargetBuild, HoldsInstalledTool

  data class RefreshingPendingUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val directory: Path,
    val reason: UninstallResult
  ) : ChannelState, HasTargetBuild, HoldsInstalledTool
}
