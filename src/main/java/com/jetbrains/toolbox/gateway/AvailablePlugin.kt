package com.jetbrains.toolbox.gateway

/**
 * Represents a plugin that is available to be installed.
 */
interface AvailablePlugin : ToolboxPlugin {
    /**
     * The description of the plugin.
     */
    val description: PluginDescription
}
