/*
 * Downloads a zipped plugin for the tools it matches, taking an optional ETag and returning a
 * PluginDownloadResult.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.tools.model.InstalledTool

interface ToolPluginDownloader {

    fun matches(installedTool: InstalledTool): Boolean

    suspend fun downloadZippedPlugin(pluginDownloadData: PluginDownloadData, eTag: String?): PluginDownloadResult
}
