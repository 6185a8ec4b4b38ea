package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Sealed, so kotlinx.serialization knows every subtype and can encode any state polymorphically.
 */
@Serializable
sealed interface ChannelState : State {

  /**
   * The state performs an action that can be cancelled
   */
  interface Cancelable

  /**
   * The state will perform a measurable action
   */
  interface Measurable {
    val progress: ActionProgress
  }

  /**
   * The state is a "wrapper" around a current or target [ToolBuild]
   */
  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /**
   * Holds an installed tool of a channel.
   */
  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  sealed interface Configuring : ChannelState, HoldsInstalledTool


  @Serializable
  data class CheckingForUpdates(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
  ) : ChannelState, HasTargetBuild, Measurable, HoldsInstalledTool, Cancelable {
    /**
     * Left out of the serialized form, so every instance, including a decoded one, starts with a
     * fresh progress at 0 labelled "Downloading…".
     */
    @Transient
    override val progress = ActionProgress(0, "Downloading…".trl())
  }
  
}
