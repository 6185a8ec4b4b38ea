package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {
  /**
   * Marker with no members; a state opts in by implementing it, as BackupVerifying does.
   */
  interface Cancelable

  sealed interface Configuring : ChannelState, HoldsInstalledTool

  // States that work towards a specific build.
  sealed interface HasTargetBuild: ChannelState{
    val build: ToolBuild
  }

  

  // The backup stored in backupDirectory is being verified.
  @Serializable
  data class BackupVerifying(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class) val backupDirectory: Path,
  ) : ChannelState,
    Cancelable,
    HasTargetBuild {}

}
