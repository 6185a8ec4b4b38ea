package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState: State {

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    @Serializable
    data class Idle(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions
    ) : ChannelState, HoldsInstalledTool

    /**
     * requestNumber defaults to 0, so encoded data without it still decodes as Refreshing.
     */
    @Serializable
    data class Refreshing(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val requestNumber: Int = 0,
    ) : ChannelState, HoldsInstalledTool

}
