/*
 * Keeps an installed IntelliJ-based tool's UI language in line with the Toolbox UI language
 * setting. Configuring removes any previously installed localization plugin, writes the locale tag
 * into the tool's early-access registry and then, if the feed build offers a plugin for that
 * language tag, downloads its zip, extracts it to a temp directory and moves the jar into the
 * tool's plugins directory. The returned channel records the jar's file name in its IntelliJ
 * extension so a later run can delete it. Refresh reconfigures only when that record disagrees
 * with plugin availability, and language changes trigger reconfiguration of every tool.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.LocalizationPluginInfo
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Acts both as a configurator and as a refresh handler; each entry point returns the instance
 * unchanged when it has no IntelliJ channel extension or its build is not found in the
 * available-tools feed.
 */
class IntelliJLocalizer(
    private val settingsManager: SettingsManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val downloadManager: DownloadManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val fileUtils: FileUtils
) : UniversalToolConfigurator(), ToolRefreshHandler {

    override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Localizing…"))

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.channel.getIntellij() == null) return toolInstance
        if (getIntelliJProperties(toolInstance) == null) return toolInstance
        // Only the channel is replaced; applyLocalization returns the updated channel and the rest
        // of the instance is kept.
        return toolInstance.copy(channel = applyLocalization(toolInstance))
    }

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.channel.getIntellij() == null) return toolInstance
        if (getIntelliJProperties(toolInstance) == null) return toolInstance
        val language = settingsManager.settings.value.ui.language
        val isLocalizationPluginAvailable = localizationPluginInfo(toolInstance, language) != null
        val intellij = toolInstance.channel.getIntellij()
        // Reconfigures only on a mismatch: no recorded plugin file while one is now offered
        // installs it, and a recorded file while none is offered lets configure remove it.
        // Matching states return the instance unchanged, so a language switch between two
        // languages that both have plugins is handled by reapplyLocalizationAutomatically instead.
        if (intellij?.localizationPluginFileName == null) {
            if (!isLocalizationPluginAvailable) return toolInstance
        } else {
            if (isLocalizationPluginAvailable) return toolInstance
        }
        return configure(toolInstance)
    }

    /**
     * Suspends for as long as the settings flow is collected; distinctUntilChanged ignores
     * settings updates that keep the same language, and collectLatest cancels a running
     * reconfigureAll when the language changes again.
     */
    suspend fun reapplyLocalizationAutomatically(toolManager: ToolManager) {
        // Skip the current settings value and react only to later language changes
        settingsManager.settings.drop(1)
            .map { it.ui.language }
            .distinctUntilChanged()
            .collectLatest {
                Logger.info("IJ localization settings changed to $it, applying to all tools")
                toolManager.reconfigureAll(this)
            }
    }

    private suspend fun applyLocalization(toolInstance: ToolInstance): Channel {
        val channel = toolInstance.channel
        val settings = settingsManager.settings.value
        val language = settings.ui.language
        // Without a resolvable plugins directory nothing is touched, not even the registry.
        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return channel
        // Removal and the registry update run before plugin availability is checked, so switching
        // to a language with no plugin still clears the old plugin and updates the locale.
        val channelWithoutPlugin = removeLocalizationPlugin(channel, pluginsPath)
        setLocaleToEarlyAccessRegistry(toolInstance, language)
        val plugin = localizationPluginInfo(toolInstance, language) ?: return channelWithoutPlugin
        val context = downloadManager.createSession()
        // The download runs in the download manager's session context; the progress object has a
        // total of -1 and is closed by use once the download returns.
        val pluginZip = withContext(context) {
            ActionProgress(-1, notr("")).use { progress ->
                downloadPlugin(plugin.url, progress)
            }
        } ?: return channelWithoutPlugin
        return installLocalizationPlugin(channelWithoutPlugin, pluginZip, pluginsPath)
    }

    /**
     * Expects the zip to hold one top-level directory with a lib folder, and takes the first entry
     * there whose name ends in "jar". Whatever the outcome, the zip is deleted by the first
     * finally and the temp directory by one of the exit paths.
     */
    private fun installLocalizationPlugin(channelWithoutPlugin: Channel, pluginZip: Path, pluginsPath: Path): Channel {
        val tempDir = fileUtils.createTempDirectory("toolbox-l10n")
        val pluginFile = try {
            extractZip(shellEnvironment, fileSystem, pluginZip, tempDir)
            fileSystem.listOrNull(tempDir)?.firstOrNull()?.let { fileSystem.listOrNull(it.resolve("lib")) }?.firstOrNull { it.name.endsWith("jar") }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to extract localization from $pluginZip")
            deleteTempDirectory(tempDir)
            return channelWithoutPlugin
        } finally {
            try {
                fileSystem.delete(pluginZip)
            } catch (e: Exception) {
                Logger.warn(e, "Cannot delete localization plugin zip at $pluginZip")
            }
        } ?: return channelWithoutPlugin.also { deleteTempDirectory(tempDir) }
        return try {
            fileSystem.createDirectories(pluginsPath)
            // The jar keeps its own name in the plugins directory; removeLocalizationPlugin later
            // resolves that same name against the plugins path.
            fileSystem.safeAtomicMove(pluginFile, pluginsPath.resolve(pluginFile.name))
            Logger.info("Localization plugin has been installed in ${pluginsPath.resolve(pluginFile.name)}")
            // Only IntelliJChannelExtension entries get the file name; other extensions are copied
            // as they are.
            channelWithoutPlugin.copy(extensions = channelWithoutPlugin.extensions.map {
                when (it) {
                    is IntelliJChannelExtension -> {
                        it.copy(localizationPluginFileName = pluginFile.name)
                    }

                    else -> it
                }
            })
        } catch (t: Exception) {
            Logger.warn(t, "Failed to install localization plugin in ${pluginsPath.resolve(pluginFile.name)}.")
            channelWithoutPlugin
        } finally {
            deleteTempDirectory(tempDir)
        }
    }

    /**
     * Failures are only logged, so cleanup never changes the channel that is returned.
     */
    private fun deleteTempDirectory(tempDir: Path) {
        try {
            fileSystem.deleteRecursively(tempDir)
        } catch (e: Exception) {
            Logger.warn(e, "Cannot delete localization plugin temp directory at $tempDir")
        }
    }

    private fun removeLocalizationPlugin(channel: Channel, pluginsPath: Path): Channel {
        // Nothing to remove when no file name was recorded; the channel is returned as is.
        val localizationPlugin = channel.getIntellij()?.localizationPluginFileName ?: return channel
        Logger.info("Removing previous localization plugin $localizationPlugin")
        val path = pluginsPath.resolve(localizationPlugin)
        try {
            fileSystem.delete(path)
        } catch (e: Exception) {
            Logger.warn(e, "Cannot delete localization plugin at $path")
        }
        // The recorded name is cleared even when the delete above failed.
        return channel.copy(extensions = channel.extensions.map {
            when (it) {
                is IntelliJChannelExtension -> it.copy(localizationPluginFileName = null)
                else -> it
            }
        })
    }

    private suspend fun downloadPlugin(pluginUrl: String, progress: ActionProgress): Path? {
        // A random UUID name keeps concurrent downloads in the shared download directory from
        // overwriting each other.
        val tempPluginFile = downloadManager.downloadDirectory.resolve("${UUID.randomUUID()}.zip")
        Logger.info("Downloading localization plugin from $pluginUrl")
        val result = downloadManager.fileDownloader.getFile(pluginUrl, tempPluginFile, -1, progress, null, true)
        // On failure the partial file is deleted and null tells applyLocalization to keep the
        // channel without a plugin.
        if (!result.isSuccessful) {
            Logger.warn("Downloading localization plugin from $pluginUrl has failed. $result")
            fileSystem.delete(tempPluginFile)
            return null
        }
        return tempPluginFile
    }

    private suspend fun setLocaleToEarlyAccessRegistry(toolInstance: ToolInstance, language: UILanguage) {
        val configDirectory = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance) ?: return
        try {
            Logger.info("Setting locale to early-access-registry.txt of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            // Stores the locale as a language tag under "i18n.locale"; only IOException is caught,
            // so other exceptions reach the caller.
            updateIntelliJEarlyAccessRegistry(fileSystem, configDirectory) { registry ->
                registry["i18n.locale"] = language.locale.toLanguageTag()
            }
        } catch (e: IOException) {
            Logger.warn(e, "Failed to set locale to early-access-registry.txt of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        }
    }

    /**
     * Finds the tool by id, flattens builds across all its versions and matches the build id
     * against the installed build number; a miss at any step yields null.
     */
    private fun getIntelliJProperties(toolInstance: ToolInstance): IntelliJBuildProperties? =
        availableTools.value.tools[toolInstance.tool.toolId]
            ?.versions
            ?.flatMap { it.builds }
            ?.find { it.id == toolInstance.tool.buildNumber }
            ?.intelliJProperties

    /**
     * Plugins are keyed by the same language tag that is written to the registry, so a language
     * whose tag has no entry gets no plugin.
     */
    private fun localizationPluginInfo(toolInstance: ToolInstance, language: UILanguage): LocalizationPluginInfo? =
        getIntelliJProperties(toolInstance)
            ?.let { it.localizationPlugins[language.locale.toLanguageTag()] }
}
