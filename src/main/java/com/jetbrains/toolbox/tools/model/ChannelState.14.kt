package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Sealed, so every variant is known at compile time for polymorphic serialization.
 */
@Serializable
sealed interface ChannelState : State {

    /** Marker for states whose running work can be cancelled. */
    interface Cancelable

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    @Serializable
    data class PatchVerifying(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: List<Pair<ToolPatch, @Serializable(with = OkioPathSerializer::class) Path>>,
    ) : ChannelState, Cancelable, HasTargetBuild, HoldsInstalledTool
}
