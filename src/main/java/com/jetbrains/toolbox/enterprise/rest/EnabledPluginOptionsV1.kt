/*
 * Serializable payload listing plugins to auto-install; a missing list decodes as empty.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class EnabledPluginOptionsV1(
    val autoInstalledPlugins: List<PluginInstallDataV1> = listOf(),
)
