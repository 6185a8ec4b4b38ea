package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {

  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /**
   * Marker interface with no members; only the type matters.
   */
  interface Cancelable

  sealed interface Configuring : ChannelState, HoldsInstalledTool

  @Serializable
  data class Patching(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    // Patch paths are serialized with the Okio path serializer.
    val patches: List<Pair<ToolPatch, @Serializable(with = OkioPathSerializer::class) Path>>
  ) : ChannelState, Cancelable, HasTargetBuild, HoldsInstalledTool

}
