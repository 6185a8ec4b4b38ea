/*
 * As a ToolInstaller step, carries user settings from a previously installed tool into a newly
 * installed one. install first copies the vmoptions file (only when the channel state's tool is an
 * InstalledTool), then copies the plugins directory, then writes a migrate.config marker into the
 * new default config directory if that directory did not exist. It skips all of this when the tool
 * has no intellij extension, the channel overrides config directories, or no default config path
 * is known. It always returns the given installedTool unchanged; the work is done as filesystem
 * side effects.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.io.IOException

class IntelliJToolConfigImporter(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val vmOptionsManager: VmOptionsManager,
) : ToolInstaller {
    override suspend fun install(installedTool: InstalledTool, channelState: ChannelState.Installing): InstalledTool {
        val currentToolTools = installedTool.intellijExtension ?: return installedTool
        val currentToolChannel = channelState.channel.getIntellij()
        val currentToolConfigDirOverride = currentToolChannel?.configDirectoriesOverride
        if (currentToolConfigDirOverride != null) {
            return installedTool
        }
        // The expanded default config directory of the new tool is both the target for the copied
        // vmoptions file and the place for the marker; without it nothing can be migrated.
        val pathToCheckIfExists = currentToolTools.defaultConfigDirectories?.config?.expanded ?: return installedTool
        // Existence is captured before copyVmOptionsFile, which can write into this same
        // directory, so the marker decision reflects the directory as it was before this install
        // touched it.
        val newToolConfigDirExists = fileSystem.exists(pathToCheckIfExists)
        // Null when the previous tool in the channel is not an installed one, e.g. on a first
        // install, so the vmoptions copy is skipped and the plugins source path below resolves to
        // null.
        val oldTool = channelState.tool as? InstalledTool

        if (oldTool != null) {
            copyVmOptionsFile(
                oldTool,
                pathToCheckIfExists,
                channelState.channel
            )
        }

        copyPluginsIfNecessary(
            (channelState.tool as? InstalledTool)?.let { previousTool ->
                intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(
                    ToolInstance(channelState.channel, previousTool)
                )
            },
            intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(
                ToolInstance(
                    channelState.channel,
                    installedTool
                )
            ),
            channelState,
            installedTool,
        )

        // This check runs after the vmoptions and plugins copies, so a mismatch only suppresses
        // the marker file, not the copies already made.
        if (oldTool != null) {
            val oldConfigDirectoriesFromMetadata =
                oldTool.intellijExtension?.defaultConfigDirectories?.config?.expanded
            val actualConfigDirectoryFromLocalData = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(
                ToolInstance(channelState.channel, oldTool)
            )

            // if some external tool overrides the default config directory and the metadata is
            // not aligned any more, ignore this. we cannot predict what will be the final config
            // directory location
            if (actualConfigDirectoryFromLocalData != oldConfigDirectoriesFromMetadata) {
                return installedTool
            }
        }

        if (!newToolConfigDirExists) {
            // The marker is written only into a freshly created config directory, so an existing
            // configuration is never flagged for merging.
            val marketplaceConfigFile = pathToCheckIfExists / "migrate.config"

            Logger.info("Creating '$marketplaceConfigFile' for ${channelState.channel.displayNameWithVersion(installedTool)}")
            fileSystem.createDirectories(pathToCheckIfExists)
            // use closes the sink even if the write fails; the file holds exactly the UTF-8 text
            // merge-configs.
            fileSystem.sink(marketplaceConfigFile).buffer().use { sink -> sink.writeUtf8("merge-configs") }
            Logger.info("Created '$marketplaceConfigFile' for ${channelState.channel.displayNameWithVersion(installedTool)}")
        } else {
            Logger.debug("Not creating 'migrate.config' in '$pathToCheckIfExists' since the directory already exists")
        }
        return installedTool
    }

    /**
     * Copies only when both paths are known, they differ, and the target does not yet exist, so an
     * existing plugins directory is never overwritten.
     */
    private fun copyPluginsIfNecessary(
        pathToOldPlugins: Path?,
        pathToNewPlugins: Path?,
        channelState: ChannelState.Installing,
        installedTool: InstalledTool,
    ) {
        val oldToolMoniker = channelState.channel.displayNameWithVersion(channelState.tool)
        val newToolMoniker = channelState.channel.displayNameWithVersion(installedTool)

        if (pathToOldPlugins == null) {
            Logger.debug("Couldn't determine plugins directory for $oldToolMoniker, won't copy plugins")
            return
        }

        if (pathToNewPlugins == null) {
            Logger.debug("Couldn't determine plugins directory for $newToolMoniker, won't copy plugins")
            return
        }

        if (pathToOldPlugins == pathToNewPlugins) {
            Logger.debug("Plugins directory for $oldToolMoniker and $newToolMoniker is the same '$pathToOldPlugins', won't copy plugins")
            return
        }

        if (fileSystem.exists(pathToNewPlugins)) {
            Logger.debug("Plugins directory '$pathToNewPlugins' for $newToolMoniker already exists, won't copy plugins")
            return
        }

        Logger.info("Copying plugins from '$pathToOldPlugins' for $oldToolMoniker to '$pathToNewPlugins' for $newToolMoniker")

        // Failures are logged, not rethrown, so install goes on to the config-directory step;
        // IOException gets a warning with its message, anything else an error with the full
        // exception.
        try {
            fileSystem.copyRecursively(pathToOldPlugins, pathToNewPlugins)
            Logger.info("Copied plugins from '$pathToOldPlugins' for $oldToolMoniker to '$pathToNewPlugins' for $newToolMoniker")
        } catch (e: IOException) {
            Logger.warn("Couldn't copy plugins from '$pathToOldPlugins' for $oldToolMoniker to '$pathToNewPlugins' for $newToolMoniker: ${e.message}")
        } catch (e: Exception) {
            Logger.error(e, "Couldn't copy plugins from '$pathToOldPlugins' for $oldToolMoniker to '$pathToNewPlugins' for $newToolMoniker")
        }
    }

    /**
     * Carries the old tool's vmoptions into the new config directory, keeping the old file name.
     */
    internal suspend fun copyVmOptionsFile(
        oldTool: InstalledTool,
        newInstallationConfigDirectory: Path,
        channel: Channel,
    ) {
        val intellijChannel = channel.getIntellij()

        // A null intellij channel counts as the default location, so the copy still proceeds.
        if (intellijChannel != null && !intellijChannel.defaultVmOptionsLocation) {
            Logger.debug("There is no need to copy vmoptions as it is located in a custom location")
            return
        }

        val toolInstance = ToolInstance(channel, oldTool)
        val oldInstallationVmoptions = toolInstance.getVmoptionsPath()
        if (oldInstallationVmoptions == null) {
            Logger.warn("Unable to get vmoptions file path for previous version of tool $toolInstance")
            return
        }

        // Only the file name is reused: <old dir>/x.vmoptions becomes <new config
        // dir>/x.vmoptions.
        val newInstallationVmoptions = newInstallationConfigDirectory / oldInstallationVmoptions.name

        // Equal when the old file already lives in the new config directory, in which case copying
        // would read and write the same file.
        if (oldInstallationVmoptions == newInstallationVmoptions) {
            Logger.debug("vmoptions path has not changed for the tool '${channel.installationDirectory}': $oldInstallationVmoptions")
            return
        }
        try {
            // An existing file in the new location wins over the previous version's options.
            if (fileSystem.exists(newInstallationVmoptions)) {
                Logger.info("Tool '${channel.installationDirectory}' will use existing '$newInstallationVmoptions', no vmoptions will be copied from the previous version")
                return
            }
            // The options are read from the old file through a provider and applied inside an edit
            // of the new path, rather than copying the file bytes.
            vmOptionsManager
                .createProvider(oldInstallationVmoptions)
                .let { vmOptionsProvider ->
                    vmOptionsManager.edit(newInstallationVmoptions) {
                        applyVmOptions(vmOptionsProvider.options)
                    }
                }
            Logger.info("Copied '$oldInstallationVmoptions' to '$newInstallationVmoptions' for tool '${channel.installationDirectory}'")
        } catch (io: IOException) {
            Logger.error("Unable to copy '$oldInstallationVmoptions' to '$newInstallationVmoptions'. ${io::class.simpleName}: ${io.message}")
        }
    }
}
