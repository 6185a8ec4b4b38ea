package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId

/**
 * Info about a plugin to be downloaded.
 */
data class PluginInfo(
    val pluginId: PluginId,
    val pluginDir: String,
    val minRequiredVersion: BuildNumber,
    val channel: String
)
