package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {
    val channel: Channel
    val changeOptions: ChangeOptions

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    interface HoldsInstalledTool {
        /**
         * Declared with the same name and type as ChannelState.channel, so one override satisfies
         * both interfaces in a class implementing both.
         */
        val channel: Channel
        val tool: InstalledTool
    }

    /**
     * Marker with no members; of the states shown, only Uninstalled carries it.
     */
    interface Terminal

    @Serializable
    data class ResettingSettings(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
    ) : ChannelState, HoldsInstalledTool

    @Serializable
    data class Uninstalled(
        override val channel: Channel,
        override val tool: InstalledTool,
    ) : ChannelState, HoldsInstalledTool, Terminal {
        // Not a constructor parameter, so it stays out of equals, hashCode, toString and copy.
        override val changeOptions: ChangeOptions = ChangeOptions.noChanges
    }
}
