/*
 * Builds a Marketplace download request for a plugin matched to one installed tool. The tool
 * instance is looked up in the current available-tools snapshot. Its IntelliJ product code and
 * build number go into the query, and the finished URL is handed to ToolPluginDownloader. Lookup
 * failures are logged and returned as PluginDownloadResult.Error rather than thrown.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadData
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

/**
 * Download the latest compatible plugin from JetBrains Marketplace for a specified tool
 */
class MarketplacePluginLoader(
    private val toolPluginDownloader: ToolPluginDownloader,
    private val availableTools: StateFlow<AvailableTools>,
) {
    /**
     * @param pluginId Marketplace plugin id, e.g. `com.jetbrains.edu`
     */
    suspend fun loadLatestCompatiblePlugin(toolInstance: ToolInstance, pluginId: PluginId, channel: String): PluginDownloadResult {
        // Reads the StateFlow value once, so later updates do not affect this call.
        val tools = availableTools.value.tools

        val tool = tools[toolInstance.tool.toolId] ?: run {
            val error = "Failed to find tool with `${toolInstance.tool.toolId}` among available tools"
            Logger.warn(error)
            return PluginDownloadResult.Error(error)
        }
        // Only tools with IntelliJ properties carry the product code the query needs.
        val intelliJTool = tool.tool.intelliJProperties ?: run {
            val error = "Loading plugin for non-IntelliJ tools is not supported"
            Logger.warn(error)
            return PluginDownloadResult.Error(error)
        }

        val frameworkType = intelliJTool.productCode
        val ids = toolInstance.tool.buildNumber

        // For product code IC and build 241.1, the build parameter becomes IC-241.1, so
        // Marketplace can pick a compatible release in the given channel.
        val url = MarketplaceInstance.PROD.url.toHttpUrl().newBuilder()
            .addPathSegment("pluginManager")
            .addQueryParameter("action", "download")
            .addQueryParameter("id", pluginId.id)
            .addQueryParameter("build", "${frameworkType.code}-${ids.value}")
            .addQueryParameter("channel", channel)
            .build()

        return toolPluginDownloader.downloadZippedPlugin(
            PluginDownloadData(pluginId, url, null),
            null
        )
    }
}
