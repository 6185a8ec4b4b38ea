/*
 * Deletes the plugin folders that enterprise settings installed into an IntelliJ-based tool, then
 * returns the tool instance rebuilt without its enterprise required-plugin entries.
 * IntellijDirectoriesPathResolver supplies the plugins directory, and the okio FileSystem checks
 * for each folder and removes it. A failed deletion is logged, and the remaining plugins are still
 * processed.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps.cleanup

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.getEnterprise
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import org.tinylog.kotlin.Logger

class EnterpriseRequiredPluginsCleanupStep(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) : EnterpriseToolConfigurationStep {

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        val enterprise = toolInstance.channel.getEnterprise() ?: return toolInstance
        // Non-IntelliJ channels have no plugins directory to clean, so only the instance record is
        // stripped.
        if (toolInstance.channel.getIntellij() == null) {
            return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance)
        }
        enterprise.enterpriseInstalledPlugins.forEach { plugin ->
            val pluginsDirectory = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return@forEach
            val enterprisePluginPath = plugin.unpackedPluginFolderName?.let(pluginsDirectory::resolve)
            try {
                if (enterprisePluginPath != null && fileSystem.exists(enterprisePluginPath)) {
                    fileSystem.deleteRecursively(enterprisePluginPath)
                }
            } catch (e: Exception) {
                Logger.error(e, "Can't delete installed TBE plugin from $enterprisePluginPath")
            }
        }
        // Runs even when some deletions failed, so the enterprise entries are dropped in every
        // case.
        return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance)
    }
}
