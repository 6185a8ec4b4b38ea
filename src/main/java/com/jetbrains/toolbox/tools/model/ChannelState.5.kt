package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {
    val channel: Channel
    /**
     * Nullable here, but Installing narrows it to a non-null ChangeOptions.
     */
    val changeOptions: ChangeOptions?

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    // The channel while a downloaded build is installed from its unpacked directory.
    @Serializable
    data class Installing(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class)
        val unpackedDirectory: Path,
        val stage: ChannelEvent.ResumeInstallation.Stage? = null
    ) : ChannelState, HasTargetBuild
}
