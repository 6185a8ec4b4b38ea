/*
 * Returns the recorded ETag of an enterprise-installed plugin only while its unpacked folder still
 * holds files on disk. It returns null when the tool's channel has no enterprise state, no entry
 * matches the plugin id, the plugins directory or folder name is unknown, or the folder is missing
 * or empty.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem

class EnterprisePluginETagProvider(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) {
    suspend fun getETag(toolInstance: ToolInstance, pluginId: PluginId): String? {
        val enterprisePluginsState =
            toolInstance.channel.enterprise?.enterpriseInstalledPlugins ?: return null
        val foundPluginInfo = enterprisePluginsState.firstOrNull { it.pluginId == pluginId } ?: return null

        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return null
        val pluginDir = pluginsPath.resolve(foundPluginInfo.unpackedPluginFolderName ?: return null)
        // okio's listOrNull gives null for a missing path or a path that is not a directory, and
        // such a path is handled the same as an empty folder.
        val path = fileSystem.listOrNull(pluginDir)
        return if (path.isNullOrEmpty()) null else foundPluginInfo.eTag
    }
}
