/*
 * Installs a plugin by ID into a tool instance, optionally from a given path, returning
 * InstallSuccess or null.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface ToolPluginInstaller {

    suspend fun installPlugin(toolInstance: ToolInstance, pluginId: PluginId, pathFromLongRunningScripts: Path?): InstallSuccess?
}
