package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Represents the state of a tool within a channel.
 */
@Serializable
sealed interface ChannelState : State {

    /**
     * Represents states where an operation can be canceled.
     */
    interface Cancelable

    /**
     * Represents states linked to an installed tool.
     */
    interface HoldsInstalledTool {
        /**
         * Not sealed and not a ChannelState itself, so types outside this file may implement it;
         * ConfigurationPending and every Configuring state expose their channel here.
         */
        val channel: Channel
        /**
         * Every Configuring state must supply an installed tool.
         */
        val tool: InstalledTool
    }

    /**
     * States where the tool is being configured, which is linked to an installed tool.
     */
    sealed interface Configuring : ChannelState, HoldsInstalledTool

    /**
     * Represents states that hold a target build.
     */
    sealed interface HasTargetBuild : ChannelState {
        /**
         * ConfigurationPending does not implement this interface, so a pending configuration
         * carries no target build.
         */
        val build: ToolBuild
    }

    /**
     * Represents the state where tool configuration is pending.
     * @property channel The channel of the tool.
     * @property tool The currently installed tool instance.
     * @property changeOptions See [ChangeOptions].
     * @property terminator Handles the termination of a tool.
     * @property configurator Reconfigures the tool's configuration.
     */
    @Serializable
    data class ConfigurationPending(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val terminator: ToolTerminator,
        val configurator: ToolReconfigurator,
    ) : ChannelState, Cancelable, HoldsInstalledTool
}
