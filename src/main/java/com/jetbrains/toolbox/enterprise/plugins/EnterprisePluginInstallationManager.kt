package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okhttp3.HttpUrl

interface EnterprisePluginInstallationManager {
    /**
     * Installs the plugin from url into toolInstance; the result may be null.
     */
    suspend fun installPlugin(
        toolInstance: ToolInstance,
        url: HttpUrl,
        pluginId: PluginId,
        pluginName: String?,
        downloadSource: String,
        pluginETag: String?
    ): ToolInstance?
}
