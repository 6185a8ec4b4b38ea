package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Sealed, so kotlinx.serialization can serialize every implementation polymorphically by its
 * class.
 */
@Serializable
sealed interface ChannelState : State {

  sealed interface Configuring : ChannelState, HoldsInstalledTool

  /**
   * Implemented by states that carry a target build, such as SelfUpdate.
   */
  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /** A tool in the process of self-update. */
  @Serializable
  data class SelfUpdate(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class)
    val unpackedDirectory: Path,
  ) : ChannelState, HasTargetBuild
}
