/*
 * Declares one suspending operation that installs a plugin from a URL into a tool instance, given
 * its id, version, channel and source, and returns a ToolInstance.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okhttp3.HttpUrl

interface EnterprisePluginInstallationManager {
    suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginUrl: HttpUrl,
        pluginId: PluginId,
        pluginVersion: BuildNumber?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: EnterprisePluginSource?,
    ): ToolInstance
}
