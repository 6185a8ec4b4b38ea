/*
 * Serializable plugin id with optional name; the private constructor and fields keep both hidden.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

@Serializable
data class PluginInfo private constructor(
    private val pluginId: PluginId,
    private val pluginName: String?
)
