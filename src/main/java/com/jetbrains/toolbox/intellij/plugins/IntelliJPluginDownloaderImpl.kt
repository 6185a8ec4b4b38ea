/*
 * Fetches an IntelliJ plugin zip, optionally verifies it, unpacks it and returns the unpacked
 * folder together with the download's eTag and the orphaned-binaries cleaner. The zip goes into
 * the download manager's directory, and the unpacked copy goes into one temp directory that this
 * instance creates once and every call shares. The zip is deleted after a failed verification and,
 * through a finally block, after any unpack attempt. `matches` accepts installed tools that are
 * not of VS Code type and have an IntelliJ extension.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstalledTool
import java.io.IOException
import java.util.UUID
import okio.FileSystem
import org.tinylog.kotlin.Logger

class IntelliJPluginDownloaderImpl(
    private val downloadManager: DownloadManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val intelliJPluginVerifier: IntelliJPluginVerifier?,
    private val toolPluginCleaner: ToolPluginOrphanedBinariesCleaner,
    fileUtils: FileUtils,
    name: String? = null,
) : PluginDownloaderCommon(downloadManager, fileSystem),
    ToolPluginDownloader {

    private val downloadDir = downloadManager.downloadDirectory
    /**
     * A non-null name becomes a prefix, so "beta" gives "beta-intellij-unpacked-plugins-dir"; a
     * null name gives no prefix.
     */
    private val unpackDir = fileUtils.createTempDirectory("${name?.plus("-") ?: ""}intellij-unpacked-plugins-dir")

    override suspend fun downloadZippedPlugin(
        pluginDownloadData: PluginDownloadData,
        eTag: String?,
    ): PluginDownloadResult {
        // One random UUID names both the zip and its unpack folder, so concurrent downloads cannot
        // overwrite each other and each folder maps to its zip.
        val uuid = UUID.randomUUID()
        val tempPluginFile = downloadDir.resolve("$uuid.zip")
        val unpackDirectory = unpackDir.resolve("$uuid-unpacked")

        val result = downloadZippedPlugin(
            pluginDownloadData.url,
            pluginDownloadData.pluginId,
            eTag,
            tempPluginFile,
        )
        // Any result other than Success goes straight back to the caller, so verification and
        // unpacking run only on a completed download.
        if (result !is PluginDownloadResult.Success) return result

        try {
            // The when covers every sealed Result plus null, and only Failure ends the call early.
            when (intelliJPluginVerifier?.verifyZippedPlugin(tempPluginFile, pluginDownloadData.pluginId)) {
                IntelliJPluginVerifier.Result.Success -> Logger.debug("Checksum verification successful for plugin downloaded from ${pluginDownloadData.url}")
                IntelliJPluginVerifier.Result.Failure -> {
                    Logger.warn("Checksum verification failed for plugin downloaded from ${pluginDownloadData.url}")
                    // delete the file that failed verification
                    deleteFile(tempPluginFile)
                    return PluginDownloadResult.VerificationError
                }

                // null when no verifier is configured
                IntelliJPluginVerifier.Result.Skipped, null -> Logger.debug("Checksum verification skipped for plugin downloaded from ${pluginDownloadData.url}")
            }

            try {
                extractZip(shellEnvironment, fileSystem, tempPluginFile, unpackDirectory)
                Logger.debug("Unpacked plugin file $tempPluginFile into $unpackDirectory")
            } catch (ex: Exception) {
                Logger.warn("Failed to unpack plugin from ${pluginDownloadData.url} to $unpackDirectory ($ex)")
                return PluginDownloadResult.Error("Failed to unpack plugin from ${pluginDownloadData.url} to $unpackDirectory ($ex)")
            } finally {
                // The finally block removes the zip whether or not extraction succeeded, so only
                // the unpacked directory remains.
                deleteFile(tempPluginFile)
            }

            // The eTag comes from the download result, which is smart-cast to Success after the
            // early return.
            return PluginDownloadResult.Success(unpackDirectory, result.eTag, toolPluginCleaner)
        } catch (e: IOException) {
            // An IOException raised anywhere in this block, including by deleteFile, is passed to
            // the inherited failedToDelete helper, which turns it into the returned result.
            return failedToDelete(e, tempPluginFile)
        }
    }

    override fun matches(tool: InstalledTool): Boolean {
        // with(WellKnownApplications) brings the isVSCodeType extension into scope for the tool
        // id.
        return !with(WellKnownApplications) { tool.toolId.isVSCodeType() }
                && (tool as EphemeralTool).getIntellijExtension() != null
    }
}
