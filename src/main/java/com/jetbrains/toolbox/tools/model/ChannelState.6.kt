package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {
  val changeOptions: ChangeOptions

  /** States that interact with a channel and have some [InstalledTool] */
  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  /** Represents any state in which a configuration of the currently installed tool is possible */
  sealed interface Configuring : ChannelState, HoldsInstalledTool

  /** Represents any state in which toolbox has some intended targeted build for a channel */
  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /**
   * Recovering holds an installed tool but is neither Configuring nor HasTargetBuild, so checks
   * for those subtypes exclude it.
   */
  @Serializable
  data class Recovering(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions
  ) : ChannelState, HoldsInstalledTool
}
