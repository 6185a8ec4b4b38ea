/*
 * Serializable record of a plugin to install: its URL and enterprise setting, plus optional
 * version, channel, source and metadata.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannel
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSource
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * enterpriseSetting uses the serial name "pluginData". When a field is absent on decoding, channel
 * falls back to stable and the other optional fields to null.
 */
@Serializable
data class PluginInstallDataV2(
    val url: String,
    @SerialName("pluginData")
    val enterpriseSetting: EnterpriseSetting,
    val version: BuildNumber? = null,
    val channel: EnterprisePluginChannel = EnterprisePluginChannel.stable,
    val source: EnterprisePluginSource? = null,
    val metadata: PluginMetadata? = null,
)
