/*
 * Carries a plugin's download url and id, plus an optional version, as kotlinx-serializable data.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

/**
 * Because version has a default, decoding accepts input without it and leaves it null.
 */
@Serializable data class PluginInstallDataV1(val url: String,
                                             val pluginId: PluginId,
                                             val version: BuildNumber? = null)
