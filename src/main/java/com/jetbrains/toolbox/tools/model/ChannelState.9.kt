package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    @Serializable
    data class ConfiguringAfterInstall(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
    ) : ChannelState, Configuring

    /**
     * Unlike ConfiguringAfterInstall, this also carries the tool instance that was in place before
     * the update.
     */
    @Serializable
    data class ConfiguringAfterUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val previousToolInstance: ToolInstance,
    ) : ChannelState, Configuring
}
