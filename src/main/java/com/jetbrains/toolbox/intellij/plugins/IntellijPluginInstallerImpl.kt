/*
 * Installs an unpacked IntelliJ plugin into a tool instance's plugins directory. installPlugin
 * checks its inputs and uses getPluginFolder to find the single top-level folder of the unpacked
 * archive. It then asks the path resolver for the plugins directory and, on the IO dispatcher,
 * clears old copies and moves the folder in. Every failure along the way is logged or skipped and
 * ends in a null result, while success returns an InstallSuccess holding the final folder path.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.enterprise.settings.getEnterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class IntellijPluginInstallerImpl(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : ToolPluginInstaller {

    override suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginId: PluginId,
        downloadedPluginPath: Path?
    ): InstallSuccess? {

        // With no downloaded path, or a tool without the IntelliJ extension, this returns null at
        // once, before logging or touching any files.
        if (downloadedPluginPath == null || toolInstance.tool.getIntellijExtension() == null) {
            return null
        }

        Logger.info("Begin plugin $pluginId installation located at $downloadedPluginPath for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

        val pluginFolder = getPluginFolder(downloadedPluginPath) ?: return null

        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)

        if (pluginsPath == null) {
            Logger.warn("Can't locate plugins directory for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            return null
        }

        // The installed folder keeps the name of the unpacked top-level folder. For example,
        // plugins directory /p and unpacked folder myPlugin give /p/myPlugin.
        val targetFolder = pluginsPath.resolve(pluginFolder.name)

        return withContext(Dispatchers.IO) {
            try {
                // Removes any earlier copy under the same name first, so the move lands on an
                // empty target.
                fileSystem.deleteRecursively(targetFolder)
                val pluginInstalledIntoCustomDir =
                    toolInstance.channel.getEnterprise()?.enterpriseInstalledPlugins?.firstOrNull { it.pluginId == pluginId }

                // An enterprise entry for this plugin can name a different unpacked folder. That
                // folder is deleted too, so two copies of the plugin are not left side by side.
                if (pluginInstalledIntoCustomDir != null) {
                    val currentTargetFolder = pluginInstalledIntoCustomDir.unpackedPluginFolderName?.let {
                        pluginsPath.resolve(it)
                    }

                    if (currentTargetFolder != null && currentTargetFolder != targetFolder) {
                        fileSystem.deleteRecursively(currentTargetFolder)
                    }
                }

                // The target's parent is the plugins directory itself; it is created here in case
                // it does not exist yet.
                fileSystem.createDirectories(targetFolder.parent!!)
                fileSystem.safeAtomicMove(pluginFolder, targetFolder)
            } catch (t: Exception) {
                // Only Exception is caught. Any file error aborts the install with null, and
                // folders already deleted stay deleted.
                Logger.warn(t, "Failed to install plugin $pluginFolder located at $downloadedPluginPath ($t)")
                return@withContext null
            }

            Logger.info("Finished plugin $pluginId installation into $targetFolder for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            return@withContext InstallSuccess(targetFolder)
        }
    }

    /**
     * Retrieves the plugin folder from a path to a downloaded and unpacked plugin archive.
     *
     * The plugin archive should have a structure where the first level contains a single folder,
     * which corresponds to the plugin folder.
     *
     * @param downloadedPluginFileUnpacked The path to the downloaded and unpacked plugin archive.
     * @return The path to the plugin folder, or null if the structure is incorrect.
     */
    private fun getPluginFolder(downloadedPluginFileUnpacked: Path): Path? {
        val pluginFiles = fileSystem.listOrNull(downloadedPluginFileUnpacked).orEmpty()
        // A missing directory, an empty one, or two or more entries all leave singleOrNull null,
        // so each of them falls through to the warning below. A single regular file also reaches
        // the warning.
        val singleFile = pluginFiles.singleOrNull()

        if (singleFile != null && fileSystem.metadataOrNull(singleFile)?.isDirectory == true) {
            // correct plugin archive structure with single folder on first level
            return singleFile
        }

        Logger.warn("Unpacked plugin contains incorrect number of files: $pluginFiles")
        return null
    }
}
