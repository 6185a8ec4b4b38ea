package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
public sealed interface ChannelState : State {

    /**
     * Any state in which the installed tool is being configured.
     */
    public sealed interface Configuring : ChannelState, HoldsInstalledTool

    /**
     * Any state that works towards a target build.
     */
    public sealed interface HasTargetBuild : ChannelState {
        public val build: ToolBuild
    }

    /**
     * State when the tool for this channel is being uninstalled.
     *
     * @property channel the channel to uninstall the tool from
     * @property tool the installed tool
     * @property changeOptions installation options we are changing into
     * @property removeToolDirectory flag indicating whether the tool's directory should be removed
     */
    @Serializable
    public data class Uninstalling(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val removeToolDirectory: Boolean = true,
    ) : ChannelState,
        HoldsInstalledTool

    /**
     * Convenience interface for any state that holds an installed tool.
     */
    public interface HoldsInstalledTool {
        /**
         * Not sealed and not a ChannelState, so Configuring and Uninstalling both expose these
         * members without either becoming a subtype of the other.
         */
        public val channel: Channel
        public val tool: InstalledTool
    }
}
