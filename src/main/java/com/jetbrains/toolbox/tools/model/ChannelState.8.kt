package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {
    sealed interface Configuring : ChannelState, ChannelState.HoldsInstalledTool

  /**
   * For SelfUpdatePending, build is the version the tool is being updated to.
   */
  sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
      }

  /**
   * A self-update of [tool] to [build] that is waiting to be applied.
   *
   * @property unpackedDirectory the directory containing the unpacked update.
   */
  @Serializable
  data class SelfUpdatePending(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class)
    val unpackedDirectory: Path,
    val proceedOnceInBackground: Boolean,
  ) : HasTargetBuild
}
