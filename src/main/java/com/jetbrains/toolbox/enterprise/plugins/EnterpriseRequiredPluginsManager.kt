/*
 * Works out which enterprise-required plugins a tool instance still needs, downloads them in one
 * batch, and then installs each download in turn. There are two ways to choose the plugins.
 * downloadPlugins checks every auto-installed plugin against the recorded enterprise state, the
 * loaded plugins and the plugin folder, and may rewrite it to follow the user's channel
 * subscription. downloadForcedPluginsIfNeeded only restores forced plugins whose folder is gone or
 * nearly empty. The results of either call go to installPlugins, together with the same
 * EnabledPluginOptionsV2.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.LoadedPluginInfo
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.settings.getEnterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import org.tinylog.kotlin.Logger

class EnterpriseRequiredPluginsManager(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val intellijPluginVersionDetector: IntellijPluginVersionDetector,
    private val enterprisePluginsBatchLoader: EnterprisePluginsBatchLoader,
    private val enterprisePluginInstaller: EnterprisePluginInstaller,
    private val enterprisePluginChannelDetector: EnterprisePluginChannelDetector,
) {
    suspend fun downloadPlugins(
        toolInstance: ToolInstance,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2,
        installedPlugins: LoadedPlugins,
    ): List<EnterprisePluginsBatchLoader.Result> {
        // This returns before logging, so an empty auto-install list produces no log line and no
        // download.
        if (enterpriseRequiredPlugins.autoInstalled.isEmpty()) return emptyList()

        Logger.info("Downloading TBE plugins to install for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")

        // The filter runs first, so channel substitution is applied only to plugins that will
        // actually be downloaded.
        val pluginsToInstall = enterpriseRequiredPlugins.autoInstalled
            .filter { shouldInstallPlugin(toolInstance, it, installedPlugins) }
            .map { substituteChannelForExistingSubscriptions(it, toolInstance) }

        if (pluginsToInstall.isEmpty()) return emptyList()

        return enterprisePluginsBatchLoader.downloadPlugins(toolInstance, pluginsToInstall, installedPlugins)
    }

    suspend fun downloadForcedPluginsIfNeeded(
        toolInstance: ToolInstance,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2,
        installedPlugins: LoadedPlugins,
    ): List<EnterprisePluginsBatchLoader.Result> {
        val forcedRequiredPlugins = enterpriseRequiredPlugins.autoInstalled.filter { it.enterpriseSetting.forced }
        if (forcedRequiredPlugins.isEmpty()) return emptyList()

        val pluginsToInstall = forcedRequiredPlugins.filter { shouldReinstallForcedPlugin(toolInstance, it) }
        if (pluginsToInstall.isEmpty()) return emptyList()
        return enterprisePluginsBatchLoader.downloadPlugins(toolInstance, pluginsToInstall, installedPlugins)
    }

    suspend fun installPlugins(
        toolInstance: ToolInstance,
        downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2,
    ): ToolInstance {
        // The fold passes the ToolInstance returned by each install into the next one, so later
        // installs build on earlier results. A null result from the installer keeps the previous
        // instance.
        return downloadedPlugins.fold(toolInstance) { accumulated, downloadedPlugin ->
            val pluginData = enterpriseRequiredPlugins.autoInstalled.first {
                it.enterpriseSetting.value == downloadedPlugin.pluginId.id
            }
            enterprisePluginInstaller.installPlugin(
                toolInstance = accumulated,
                pluginId = downloadedPlugin.pluginId,
                pluginUrl = downloadedPlugin.url,
                pluginVersion = pluginData.version,
                pluginChannel = pluginData.channel,
                pluginSource = pluginData.source,
                forced = pluginData.enterpriseSetting.forced,
                downloadResult = downloadedPlugin.downloadResult
            ) ?: accumulated
        }
    }

    private suspend fun substituteChannelForExistingSubscriptions(
        plugin: PluginInstallDataV2,
        toolInstance: ToolInstance
    ): PluginInstallDataV2 {
        // Forced plugins always keep the channel, version and source sent by the server.
        if (plugin.enterpriseSetting.forced) return plugin

        val channel = enterprisePluginChannelDetector
            .detectPluginChannel(toolInstance, PluginId(plugin.enterpriseSetting.value))
            ?: return plugin

        // When the server defines a channel that differs from the one requested, the request is
        // left unchanged.
        if (channel.serverDefinedChannel != null && channel.serverDefinedChannel != plugin.channel) return plugin

        // Example: the request asks for channel "eap" with a pinned version, and the user selected
        // "stable" with no server channel. The result has version null, channel "stable" and
        // source null. If the user had selected "eap", only the version would be cleared.
        return if (channel.selectedChannel == plugin.channel) {
            plugin.copy(
                version = null
            )
        } else {
            plugin.copy(
                version = null,
                channel = channel.selectedChannel,
                source = null, // Do not use the URL from TBE
            )
        }
    }

    private suspend fun shouldInstallPlugin(
        toolInstance: ToolInstance,
        plugin: PluginInstallDataV2,
        installedPlugins: LoadedPlugins,
    ): Boolean {
        // A channel without enterprise settings has nothing recorded to compare against, so the
        // plugin is installed.
        val enterprice = toolInstance.channel.getEnterprise() ?: return true
        val enterpriseInstalledPlugin = enterprice.enterpriseInstalledPlugins?.firstOrNull { it.pluginId.id == plugin.enterpriseSetting.value }

        if (enterpriseInstalledPlugin == null) return true
        // With no requested version there is nothing to compare, so the plugin is installed.
        if (plugin.version == null) return true

        // A detected channel subscription always leads to installation.
        if (enterprisePluginChannelDetector.detectPluginChannel(toolInstance, PluginId(plugin.enterpriseSetting.value)) != null) {
            return true
        }

        val pluginFolderName = enterpriseInstalledPlugin.unpackedPluginFolderName

        // The plugin is recorded as installed but has no unpacked folder name, so it is treated as
        // present.
        if (pluginFolderName == null) return false

        // The plugin folder is missing or empty, so it has to be installed again.
        if (!isPluginExistedInTheFilesystem(toolInstance, pluginFolderName)) {
            return true
        }

        // Versions are compared against the first source that exists: the recorded enterprise
        // version, then the loaded plugin info, then the version detected from the folder. A
        // detected version of null differs from the non-null requested one, so it leads to
        // installation.
        if (enterpriseInstalledPlugin.version != null) {
            return enterpriseInstalledPlugin.version != plugin.version
        } else {
            // Fall back to the loaded plugins, then to the plugin folder
            val loadedPluginInfo: LoadedPluginInfo? = installedPlugins.mapOrDefault(null) { map -> map[PluginId(plugin.enterpriseSetting.value)] }
            if (loadedPluginInfo != null) {
                val installedPluginVersion: BuildNumber = loadedPluginInfo.pluginVersion
                return installedPluginVersion != plugin.version
            } else {
                return getInstalledPluginVersion(toolInstance, pluginFolderName) != plugin.version
            }
        }
    }

    private suspend fun shouldReinstallForcedPlugin(
        toolInstance: ToolInstance,
        plugin: PluginInstallDataV2,
    ): Boolean {
        if (!plugin.enterpriseSetting.forced) return false

        val enterprice = toolInstance.channel.getEnterprise() ?: return true
        val enterpriseInstalledPlugin = enterprice.enterpriseInstalledPlugins?.firstOrNull { it.pluginId.id == plugin.enterpriseSetting.value }

        if (enterpriseInstalledPlugin == null) return true

        val pluginFolderName = enterpriseInstalledPlugin.unpackedPluginFolderName
        // As in shouldInstallPlugin, a record without a folder name counts as installed.
        if (pluginFolderName == null) return false

        // The plugin folder is missing or empty, so it has to be installed again.
        if (!isPluginExistedInTheFilesystem(toolInstance, pluginFolderName)) {
            return true
        }
        return false
    }

    private suspend fun isPluginExistedInTheFilesystem(
        toolInstance: ToolInstance,
        pluginFolderName: String,
    ): Boolean {
        val pluginsDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return false
        val pluginDirectoryPath = pluginsDirectoryPath.resolve(pluginFolderName)
        // listRecursively does not include the folder itself, so the check needs at least two
        // entries below it. An empty folder, or one holding a single entry, counts as missing. If
        // the plugins directory cannot be resolved, this returns false and the callers reinstall.
        return fileSystem.exists(pluginDirectoryPath) && fileSystem.listRecursively(pluginDirectoryPath).count() > 1
    }

    private suspend fun getInstalledPluginVersion(
        toolInstance: ToolInstance,
        pluginFolderName: String,
    ): BuildNumber? {
        // null is returned when the plugins directory cannot be resolved. The caller then sees a
        // version mismatch.
        val pluginsDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return null
        val pluginDirectoryPath = pluginsDirectoryPath.resolve(pluginFolderName)

        return intellijPluginVersionDetector.detectPluginVersion(pluginDirectoryPath)
    }

}
