/*
 * Builds the download URL for an enterprise plugin by resolving a plugin path against the
 * configured IDE Services server URL and appending query parameters for the product, build, tool,
 * plugin version, channels and source. The overload taking a PluginId formats the default
 * "/api/plugins/<id>/archive" path and delegates to the overload taking a path string. Either
 * overload returns null after logging a warning when the server URL or the resolved plugin URL
 * cannot be parsed.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.feed.PluginId
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.tinylog.kotlin.Logger

class EnterprisePluginDownloadUrlResolver {

    fun resolveUrl(
        config: TbeMachineConfig,
        toolId: String,
        buildNumber: BuildNumber,
        productCode: String?,
        pluginId: PluginId,
        pluginVersion: String?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: String?
    ): HttpUrl? = resolveUrl(
        config,
        toolId,
        buildNumber,
        productCode,
        "/api/plugins/$pluginId/archive",
        pluginVersion,
        pluginChannel,
        pluginSource
    )

    fun resolveUrl(
        config: TbeMachineConfig,
        toolId: String,
        buildNumber: BuildNumber,
        productCode: String?,
        pluginUrl: String,
        pluginVersion: String?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: String?
    ): HttpUrl? {
        val httpUrl = config.tbeServerUrl.toHttpUrlOrNull()
        if (httpUrl == null) {
            Logger.warn("Failed to parse JetBrains IDE Services URL: ${config.tbeServerUrl}")
            return null
        }
        // Resolves the plugin URL against the server URL
        val installationUrl = httpUrl.newBuilder(pluginUrl)
        // newBuilder(link) returns null when pluginUrl cannot be resolved against the server URL;
        // an absolute pluginUrl replaces the server base.
        if (installationUrl == null) {
            Logger.warn("Failed to parse or resolve plugin installation URL: $pluginUrl")
            return null
        }
        return installationUrl
            .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
            .apply {
                // With product code "IU" the query gets product=IU and a version of "IU-" plus the
                // build's string form; without a product code the version is that build string
                // alone.
                if (productCode != null) {
                    addQueryParameter("product", productCode)
                        .addQueryParameter("version", "$productCode-${buildNumber.toString()}")
                } else {
                    addQueryParameter("version", buildNumber.toString())
                }
            }
            .addQueryParameter("appType", toolId)
            .addQueryParameter("build", buildNumber.value)
            .addQueryParameterIfValueNotNull("pluginVersion", pluginVersion)
            .also {
                // A non-stable channel also requests stable, so channel[] is added twice with
                // stable first; for stable it is added only once, below.
                if (pluginChannel != EnterprisePluginChannel.stable) {
                    it.addQueryParameter("channel[]", EnterprisePluginChannel.stable.value)
                }
            }
            .addQueryParameterIfValueNotNull("channel[]", pluginChannel.value)
            .addQueryParameterIfValueNotNull("source", pluginSource)
            .build()
    }

    /**
     * Returns the receiver unchanged for a null value, so the builder chain continues without
     * adding the parameter.
     */
    private fun HttpUrl.Builder.addQueryParameterIfValueNotNull(name: String, value: String?): HttpUrl.Builder = if (value != null) {
        addQueryParameter(name, value)
    } else {
        this
    }
}
