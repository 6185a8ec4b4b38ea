/*
 * Holds one loaded plugin's id and version, plus optional vendor, origin and channel, as a
 * serializable record.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

/**
 * When decoding, missing vendor and channel become null and a missing origin becomes
 * Origin.UNKNOWN.
 */
@Serializable
data class LoadedPluginInfo(
    val pluginId: PluginId,
    val pluginVersion: BuildNumber,
    val vendor: String? = null,
    val origin: Origin = Origin.UNKNOWN,
    val channel: String? = null
)
