package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization handles subtypes polymorphically without registering them.
 */
@Serializable
sealed interface ChannelState : State {

  sealed interface Configuring : ChannelState, HoldsInstalledTool

  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /**
   * Not sealed, so types outside this hierarchy may also implement it.
   */
  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  // State in which a tool reconfigurator is applied to an installed tool.
  @Serializable
  data class ApplyingConfigurator(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val configurator: ToolReconfigurator,
  ) : ChannelState, HoldsInstalledTool
}
