package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * As a sealed serializable type, every concrete subtype must also be serializable.
 */
@Serializable
sealed interface ChannelState : State {


    /**
     * Marker interface for channel states that hold an [InstalledTool].
     */
    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    /**
     * Marker interface for channel states that are in the process of configuring an [InstalledTool].
     */
    sealed interface Configuring : ChannelState, HoldsInstalledTool

    /**
     * Marker interface for channel states that have a target build.
     */
    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }


    /**
     * Holds the installed tool without being a Configuring state; OkioPathSerializer is needed
     * because kotlinx.serialization has no built-in serializer for okio Path.
     */
    @Serializable
    data class CancellingPendingUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        @Serializable(with = OkioPathSerializer::class)
        val directory: Path,
    ) : ChannelState, HoldsInstalledTool
}
