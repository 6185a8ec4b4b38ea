/*
 * Serializable record holding the ID of one disabled plugin.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
data class DisabledPluginValue(val pluginId: String)
