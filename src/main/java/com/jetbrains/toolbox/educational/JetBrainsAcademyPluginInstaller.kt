/*
 * Ensures that a plugin described by a PluginInfo is present and enabled in an IntelliJ-based tool
 * instance. The public entry point first checks the tool's plugins directory for the plugin folder
 * and a version no lower than the required minimum. Only when that check fails does it download
 * the latest compatible marketplace build and install it. It then takes the plugin id out of the
 * tool's disabled-plugins list. Failures at each step are logged and returned as false rather than
 * rethrown.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * All collaborators are injected through the constructor, and the class keeps no mutable state of
 * its own.
 */
class JetBrainsAcademyPluginInstaller(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val toolDisabledPluginsManager: ToolDisabledPluginsManager,
    private val intellijPluginVersionDetector: IntellijPluginVersionDetector,
    private val toolPluginInstaller: ToolPluginInstaller,
    private val marketplacePluginLoader: MarketplacePluginLoader,
) {

    /**
     * Returns true when the plugin was either found or successfully installed, and the enabling
     * step also succeeds. A failed download or install returns false before enabling is attempted.
     */
    suspend fun installJetBrainsAcademyPlugin(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
        val pluginInstalled = isJetBrainsPluginAlreadyInstalled(toolInstance, pluginInfo)
        if (pluginInstalled) {
            Logger.info("Plugin `${pluginInfo.pluginId}` is already installed")
        } else {
            Logger.info("Plugin `${pluginInfo.pluginId}` is not installed yet. Try installing it")
            val success = installPluginFromMarketplace(toolInstance, pluginInfo)
            if (!success) {
                return false
            }
        }
        // Enabling runs on both paths, so a plugin that is already installed but disabled still
        // gets enabled.
        return enableJetBrainsAcademyPluginIfNeeded(toolInstance, pluginInfo)
    }

    private suspend fun isJetBrainsPluginAlreadyInstalled(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
        Logger.info("Looking for `${pluginInfo.pluginId}` plugin in ${toolInstance.getToolIdWithVersion()}")
        // If the tool's plugins directory can't be resolved, the plugin is treated as not
        // installed, which leads to a marketplace install.
        val pluginDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)
            ?: return false

        val pluginPath = pluginDirectoryPath.resolve(pluginInfo.pluginDir)
        if (!fileSystem.exists(pluginPath)) {
            Logger.info("`${pluginInfo.pluginId}` plugin is not found in ${toolInstance.getToolIdWithVersion()}")
            return false
        }

        // An unreadable version also counts as not installed, so a reinstall is attempted rather
        // than keeping a build of unknown version.
        val version = intellijPluginVersionDetector.detectPluginVersion(pluginPath)
        if (version == null) {
            Logger.warn("Can't retrieve version for `${pluginInfo.pluginId}` plugin")
            return false
        }
        Logger.info("`${pluginInfo.pluginId}` plugin version is `$version`")

        // A version equal to the minimum passes, and only a strictly lower version triggers a
        // reinstall.
        if (version < pluginInfo.minRequiredVersion) {
            Logger.info("`${pluginInfo.pluginId}` plugin should have at least `${pluginInfo.minRequiredVersion}`")
            return false
        }

        return true
    }

    private suspend fun installPluginFromMarketplace(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
        Logger.info("Try installing `${pluginInfo.pluginId}` plugin into ${toolInstance.getToolIdWithVersion()}")
        val result = marketplacePluginLoader.loadLatestCompatiblePlugin(
            toolInstance,
            pluginInfo.pluginId,
            pluginInfo.channel,
        )
        // Any result other than Success counts as a failed download.
        if (result !is PluginDownloadResult.Success) {
            Logger.warn("Plugin `${pluginInfo.pluginId}` wasn't download successfully.")
            return false
        }

        val installSuccess = toolPluginInstaller.installPlugin(toolInstance, pluginInfo.pluginId, result.path)
        // Only null is treated as failure, so any non-null result from installPlugin counts as
        // success.
        return installSuccess != null
    }

    private suspend fun enableJetBrainsAcademyPluginIfNeeded(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
        // If the disabled list can't be read, the method returns false even though the plugin may
        // now be installed.
        val disabledPluginIds = try {
            toolDisabledPluginsManager.getDisabledPluginsIds(toolInstance)
        } catch (t: Throwable) {
            Logger.error(t, "Failed to get disabled plugin ids")
            return false
        }

        if (pluginInfo.pluginId !in disabledPluginIds) {
            Logger.info("Plugin `${pluginInfo.pluginId}` is enabled")
            return true
        }
        Logger.info("Plugin `${pluginInfo.pluginId}` is disabled. Try enabling it")

        // filterNot removes every occurrence of the id and keeps the other ids in order, for
        // example [a, p, b, p] becomes [a, b].
        val newDisabledPluginIds = disabledPluginIds.filterNot { it == pluginInfo.pluginId }
        try {
            // When no disabled ids remain, the stored list is removed instead of being saved as an
            // empty list.
            if (newDisabledPluginIds.isEmpty()) {
                toolDisabledPluginsManager.removeDisabledPluginsIds(toolInstance)
            } else {
                toolDisabledPluginsManager.saveDisabledPluginsIds(toolInstance, newDisabledPluginIds)
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to save new disabled plugin ids")
            return false
        }

        try {
            Logger.info("Plugin `${pluginInfo.pluginId}` was enabled successfully")
            return true
        } catch (t: Throwable) {
            Logger.error(t, "Failed to save new disabled plugin ids")
            return false
        }
    }

    /**
     * Builds the tool label used in log messages from the tool id followed by its build number in
     * parentheses.
     */
    private fun ToolInstance.getToolIdWithVersion() = "${tool.toolId} (${tool.buildNumber})"
}
