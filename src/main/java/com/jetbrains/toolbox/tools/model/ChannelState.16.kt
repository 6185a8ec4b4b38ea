package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState: State {
  sealed interface Configuring : ChannelState, HoldsInstalledTool

  // State while the downloaded build file is being unpacked.
  @Serializable
  data class Unpacking(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class)
    val file: Path,
    ) : ChannelState, Cancelable, HasTargetBuild

  /**
   * Gives uniform access to the target build across states.
   */
  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /**
   * Marker with no members; states are checked for it by type alone.
   */
  interface Cancelable
}
