/*
 * Installs an enterprise plugin into a tool instance by first checking that the tool is supported
 * and an organization config is present, then downloading the zipped plugin, then handing the
 * download result to the installer. installPlugin does the checks and builds the download data.
 * performPluginInstallation fetches an ETag, picks a downloader, logs any non-success result and
 * stops there. After a successful download it calls the installer, and deletes the extracted
 * folder if the installer returns null. The caller always gets a ToolInstance back: the
 * installer's new instance, or the original one whenever a step stops early.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isVSCodeType
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadData
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl

import okio.FileSystem

import org.tinylog.kotlin.Logger

/**
 * The order of toolPluginDownloader matters, because only the first entry whose matches accepts
 * the tool is used.
 */
class EnterprisePluginInstallationManagerImpl internal constructor(
    private val fileSystem: FileSystem,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
    private val toolPluginDownloader: List<ToolPluginDownloader>,
    private val enterprisePluginInstaller: EnterprisePluginInstaller,
) : EnterprisePluginInstallationManager {

    override suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginUrl: HttpUrl,
        pluginId: PluginId,
        pluginVersion: BuildNumber?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: EnterprisePluginSource?,
    ): ToolInstance {
        val ephemeralTool = toolInstance.tool
        // Only tools with an intellij extension or a VS Code type tool id go further; any other
        // tool is logged and returned unchanged.
        if (ephemeralTool.intellijExtension == null &&
            !WellKnownApplications.isVSCodeType(ephemeralTool.toolId)
        ) {
            Logger.warn(
                "Unable to install TBE plugin $pluginId for ${displayNameWithVersion(toolInstance.channel, ephemeralTool)}. " +
                        "Plugin installation for non-intellij based tool is unsupported."
            )
            return toolInstance
        }

        // The config value is read once here; null means no active organization, so nothing is
        // downloaded.
        val enterpriseConfig = enterpriseConfigManager.config.value
        if (enterpriseConfig == null) {
            Logger.warn(
                "Unable to install TBE plugin $pluginId for ${displayNameWithVersion(toolInstance.channel, ephemeralTool)}. " +
                        "No active TBE organization is available"
            )
            return toolInstance
        }

        // The source wrapper is unwrapped to its plain value for the download, and it is wrapped
        // again when the installer is called.
        val downloadData = PluginDownloadData(
            pluginId = pluginId,
            url = pluginUrl,
            source = pluginSource?.value,
        )

        return performPluginInstallation(
            toolInstance = toolInstance,
            downloadData = downloadData,
            pluginVersion = pluginVersion,
            pluginChannel = pluginChannel,
        )
    }

    private suspend fun performPluginInstallation(
        toolInstance: ToolInstance,
        downloadData: PluginDownloadData,
        pluginVersion: BuildNumber?,
        pluginChannel: EnterprisePluginChannel,
    ): ToolInstance {
        val tool = toolInstance.tool
        Logger.info(
            "JetBrains IDE Services plugin ${downloadData.pluginId} is being downloaded for ${displayNameWithVersion(toolInstance.channel, tool)} with app type ${toolInstance.tool.toolId}"
        )
        // The ETag for this tool and plugin is passed to the downloader, so a plugin that has not
        // changed can come back as NotModified instead of Success.
        val etag: String? = enterprisePluginETagProvider.getETag(
            toolInstance = toolInstance,
            pluginId = downloadData.pluginId,
        )
        // If no downloader matches the tool, the result is an Error instead of an exception, so it
        // takes the same logging path as a failed download.
        val downloadResult: PluginDownloadResult = toolPluginDownloader
            .firstOrNull { it.matches(toolInstance.tool) }
            ?.downloadZippedPlugin(
                pluginDownloadData = downloadData,
                eTag = etag
            ) ?: PluginDownloadResult.Error("Did not find matching downloader for the tool.")

        // Every non-success result ends here with the input instance returned. The check also
        // smart-casts downloadResult to Success below, which lets path be read.
        if (downloadResult !is PluginDownloadResult.Success) {
            when (downloadResult) {
                is PluginDownloadResult.NotModified -> {
                    Logger.info(
                        "JetBrains IDE Services plugin ${downloadData.pluginId} is up-to-date for ${displayNameWithVersion(toolInstance.channel, tool)}"
                    )
                }

                is PluginDownloadResult.Error -> {
                    Logger.warn(
                        "JetBrains IDE Services plugin ${downloadData.pluginId} installation was interrupted due to download error for ${displayNameWithVersion(toolInstance.channel, tool)}. ${downloadResult.message}"
                    )
                }

                is PluginDownloadResult.VerificationError -> {
                    Logger.warn(
                        "JetBrains IDE Services plugin ${downloadData.pluginId} installation was interrupted due to verification error for ${displayNameWithVersion(toolInstance.channel, tool)}"
                    )
                }

                is PluginDownloadResult.Success -> {
                    // Should never happen;
                }
            }
            return toolInstance
        }

        Logger.info(
            "JetBrains IDE Services plugin ${downloadData.pluginId} is downloaded and extracted into ${downloadResult.path} for ${displayNameWithVersion(toolInstance.channel, tool)}"
        )

        // The install is never forced here. The URL is passed as a string and the version and
        // channel pass through unchanged. A null result means the installer did not install the
        // plugin.
        val newToolInstance =
            enterprisePluginInstaller.installPlugin(
                toolInstance = toolInstance,
                pluginId = downloadData.pluginId,
                pluginUrl = downloadData.url.toString(),
                pluginVersion = pluginVersion,
                pluginChannel = pluginChannel,
                pluginSource = downloadData.source?.let { EnterprisePluginSource(it) },
                forced = false,
                downloadResult = downloadResult,
            )
        // Installation did not take place: remove the extracted plugin folder.
        if (newToolInstance == null && downloadResult.path != null) {
            // The recursive delete runs on the IO dispatcher because it blocks on the file system.
            // It only runs when the installer returned null and a path exists, so a successful
            // install keeps its extracted files.
            withContext(Dispatchers.IO) {
                fileSystem.deleteRecursively(downloadResult.path!!)
            }
        }
        // Falling back to the input instance lets callers treat a failed install the same as an
        // install that changed nothing.
        return newToolInstance ?: toolInstance
    }
}
