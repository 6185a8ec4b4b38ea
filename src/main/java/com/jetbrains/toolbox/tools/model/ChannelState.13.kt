package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {

    /**
     * Marker with no members; only Verifying implements it here.
     */
    interface Cancelable

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    @Serializable
    data class Verifying(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(OkioPathSerializer::class)
        val file: Path,
    ) : ChannelState, Cancelable, HasTargetBuild

}
