/*
 * Resolves an IDE instance's configuration, plugins and logs directories by reading its vmoptions
 * file through a provider created by the injected VmOptionsManager. Each public method looks up
 * one system property in that file and expands the value it finds. When the property is absent,
 * the method falls back to the instance's current default directories. Without a vmoptions path,
 * no directory is resolved at all.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsProvider
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.Path

class IntellijDirectoriesPathResolverImpl(private val vmOptionsManager: VmOptionsManager) :
    IntellijDirectoriesPathResolver {

    override suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance): Path? {
        // Without a vmoptions file the method returns null at once, so the default directories are
        // never consulted in that case.
        val vmOptionsFile: Path = toolInstance.getVmoptionsPath() ?: return null
        val provider: VmOptionsProvider = vmOptionsManager.createProvider(vmOptionsFile)
        // A property set in the vmoptions file takes precedence over the instance's default
        // configuration directory.
        val configurationDirFromVmOptions: VmOption? =
            provider.getSystemProperty("idea.config.path")
        if (configurationDirFromVmOptions != null) {
            // The override is expanded as it is, without the blank check that the default branch
            // applies, so a blank entry is not turned into null here.
            return PathWithVariables(configurationDirFromVmOptions.value).expanded
        } else {
            return getCurrentIntelliJConfigurationDirectoryPath(toolInstance)
        }
    }

    override suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance): Path? {
        // Same order as the configuration lookup: the vmoptions property is read first, then the
        // default plugins directory.
        val vmOptionsFile: Path = toolInstance.getVmoptionsPath() ?: return null
        val provider: VmOptionsProvider = vmOptionsManager.createProvider(vmOptionsFile)
        val pluginsDirFromVmOptions: VmOption? =
            provider.getSystemProperty("idea.plugins.path")
        if (pluginsDirFromVmOptions != null) {
            return PathWithVariables(pluginsDirFromVmOptions.value).expanded
        } else {
            return getCurrentIntelliJPluginsDirectoryPath(toolInstance)
        }
    }

    override suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? {
        val vmOptionsFile: Path = toolInstance.getVmoptionsPath() ?: return null
        val provider: VmOptionsProvider = vmOptionsManager.createProvider(vmOptionsFile)
        // Same order again for logs: the vmoptions property wins, and the default logs directory
        // is the fallback.
        val logsDirFromVmOptions: VmOption? = provider.getSystemProperty("idea.log.path")
        if (logsDirFromVmOptions != null) {
            return PathWithVariables(logsDirFromVmOptions.value).expanded
        } else {
            return getCurrentIntelliJLogsDirectoryPath(toolInstance)
        }
    }

    /**
     * Turns a blank default into null, so an unset default directory yields no path instead of an
     * expanded empty value.
     */
    private fun expandIfNotBlank(path: PathWithVariables): Path? = if (path.value.isBlank()) null else path.expanded

    /**
     * The defaults are read fresh on each call, and either a null set of defaults or a blank
     * config entry gives null.
     */
    private fun getCurrentIntelliJConfigurationDirectoryPath(toolInstance: ToolInstance): Path? {
        val currentDefaultConfigDirectories = toolInstance.getCurrentDefaultConfigDirectories()
        return currentDefaultConfigDirectories?.let { expandIfNotBlank(it.config) }
    }

    private fun getCurrentIntelliJPluginsDirectoryPath(toolInstance: ToolInstance): Path? {
        val currentDefaultConfigDirectories = toolInstance.getCurrentDefaultConfigDirectories()
        // The plugins entry of the same defaults goes through the same blank check.
        return currentDefaultConfigDirectories?.let { expandIfNotBlank(it.plugins) }
    }

    private fun getCurrentIntelliJLogsDirectoryPath(toolInstance: ToolInstance): Path? {
        val currentDefaultConfigDirectories = toolInstance.getCurrentDefaultConfigDirectories()
        // The logs entry of the same defaults goes through the same blank check.
        return currentDefaultConfigDirectories?.let { expandIfNotBlank(it.logs) }
    }
}
