package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.InstalledTool

import java.util.UUID

import okio.FileSystem

/**
 * Implementation for downloading plugins for VSCode IDEs.
 * Downloads only from a directly provided download url; Marketplace plugins are not downloaded here.
 * Expected format: vsix.
 */
class VSCodePluginDownloaderImpl(private val downloadManager: DownloadManager, private val fileSystem: FileSystem) :
  PluginDownloaderCommon(downloadManager, fileSystem), ToolPluginDownloader {

  private val downloadDirectory = downloadManager.downloadDirectory

  override fun matches(tool: InstalledTool) = with(WellKnownApplications) { tool.toolId.isVSCodeType() }

  override suspend fun downloadZippedPlugin(pluginDownloadData: PluginDownloadData, eTag: String?): PluginDownloadResult {
    // Marketplace plugins are installed by id, so Success has no path and the cleaner deletes
    // nothing.
    if (pluginDownloadData.source == "MARKETPLACE") {
      // We have nothing to do here, if downloading is done from Marketplace
      return PluginDownloadResult.Success(null, null)
    }
    // The directory may not exist yet. This does not fail when it already exists.
    fileSystem.createDirectories(downloadDirectory)
    // A random name keeps concurrent downloads apart, e.g. <uuid>.vsix.
    val downloadedPluginFile = downloadDirectory / "${UUID.randomUUID()}.vsix"
    return downloadZippedPlugin(pluginDownloadData.url, pluginDownloadData.pluginId, eTag, downloadedPluginFile)
  }
}
