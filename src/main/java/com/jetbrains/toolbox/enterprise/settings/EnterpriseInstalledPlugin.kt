/*
 * Holds a serializable record of an installed plugin, tying its URL and identifier to optional
 * folder, version, source and eTag details.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannel
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSource
import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

/**
 * When forced or channel is absent from the input, it decodes to false or stable; the nullable
 * fields have no defaults, so kotlinx.serialization requires them unless configured otherwise.
 */
@Serializable
data class EnterpriseInstalledPlugin(
    val url: String,
    val pluginId: PluginId,
    val forced: Boolean = false,
    val unpackedPluginFolderName: String?,
    val version: BuildNumber?,
    val channel: EnterprisePluginChannel = EnterprisePluginChannel.stable,
    val source: EnterprisePluginSource?,
    val eTag: String?,
)
