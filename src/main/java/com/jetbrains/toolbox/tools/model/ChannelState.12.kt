package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed interface ChannelState : State {
  override val channel: Channel
  override val changeOptions: ChangeOptions

  interface Cancelable

  sealed interface Configuring : ChannelState, HoldsInstalledTool

  interface HoldsInstalledTool {
    /**
     * Shares its name with ChannelState.channel, so one override satisfies both in Configuring and
     * PatchDownloading.
     */
    val channel: Channel
    val tool: InstalledTool
  }

  interface Measurable {
    val progress: ActionProgress
  }

  /**
   * Represents the update scenario which involves downloading the patches for the tool
   */
  @Serializable
  data class PatchDownloading(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val patches: PatchSequence,
  ) : ChannelState, Cancelable, HoldsInstalledTool, HasTargetBuild, Measurable {

    /**
     * Not serialized, so a decoded state always restarts at 0 with the downloading label; kotlinx
     * needs this default for transient properties.
     */
    @Transient
    override val progress: ActionProgress = ActionProgress(0, trl("Downloading…"))
  }

  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

}
