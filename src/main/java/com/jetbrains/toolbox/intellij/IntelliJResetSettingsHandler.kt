/*
 * Resets an IntelliJ-based tool instance to default settings and returns the reconfigured
 * instance. Channels without IntelliJ data come back unchanged. For the rest, the plugins
 * directory is deleted and the vmoptions file is emptied except for the IDE directory path
 * properties. The IntelliJ channel extension is then replaced with a default one, and the
 * configurator rebuilds the instance.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.getIdeaDirectoryPathProperties
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import org.tinylog.kotlin.Logger

class IntelliJResetSettingsHandler(
    private val fileSystem: FileSystem,
    private val vmOptionsManager: VmOptionsManager,
    private val configurator: IntelliJConfigurator,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : ResetToolSettingsHandler {
    override fun getPriority() = ResetToolSettingsHandler.Priority.HIGH

    override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.channel.getIntellij() == null) return toolInstance

        with(toolInstance) {
            // Plugins are removed before the vmoptions check, so they are deleted even when there
            // is no vmoptions file and the method returns early.
            removePluginsDirectory(toolInstance)
            // Without a vmoptions path, the channel extensions are not reset and the configurator
            // is not called.
            val vmoptionsPath = getVmoptionsPath() ?: return toolInstance
            vmOptionsManager.edit(vmoptionsPath) {
                // Keep only the IDE directory path properties
                val propertiesToSave = getIdeaDirectoryPathProperties()
                    .mapNotNull { getSystemProperty(it) }
                // The directory properties must be read before clear(), which would otherwise wipe
                // them first; they are then written back.
                clear()
                applyVmOptions(propertiesToSave)
            }

            // Only IntelliJ extensions are swapped for defaults. Other extensions are kept as they
            // are, in their original order.
            val toolWithEmptyExtension = toolInstance.copy(
                channel = channel.copy(
                    extensions = channel.extensions.map {
                        if (it is IntelliJChannelExtension) {
                            IntelliJChannelExtension()
                        } else {
                            it
                        }
                    }
                )
            )

            // The caller gets the instance produced by the configurator, not
            // toolWithEmptyExtension.
            return configurator.reconfigure(toolWithEmptyExtension)
        }
    }

    /**
     * Failures are logged, not rethrown, so a plugins directory that cannot be deleted does not
     * stop the rest of the reset.
     */
    private suspend fun removePluginsDirectory(toolInstance: ToolInstance) {
        val path = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return

        try {
            if (fileSystem.exists(path)) {
                fileSystem.deleteRecursively(path)
            }
        } catch (e: Exception) {
            Logger.error(e, "Unable to remove '${path}'")
        }
    }
}
