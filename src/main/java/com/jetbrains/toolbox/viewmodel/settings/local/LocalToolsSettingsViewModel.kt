/*
 * Backs the tools section of the settings screen by merging four state flows (settings, locked
 * settings, the disk usage snapshot and the disk usage manager status) into one view state, and by
 * turning user edits into copy-based updates through the settings manager. Location fields are
 * shown empty when they equal the default, and blank input is read back as the default, so
 * createLocation and the change handlers keep that mapping in both directions. Path edits are
 * checked synchronously with the shell launchers directory validator before they are used. Disk
 * cleanup, navigation and statistics logging run as coroutines on the injected scope, and
 * construction starts a disk usage refresh so the sizes fill in without a user action.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.orZero
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.hasFrontendTools
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.shell.validateDirectoryBlocking
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okio.Path
import okio.Path.Companion.toPath

internal class LocalToolsSettingsViewModel(
    private val settingsManager: SettingsManager,
    lockedSettingsProvider: LockedSettingsProvider,
    private val statisticsManager: StatisticsManager,
    private val diskUsageManager: DiskUsageManager,
    private val toolManager: ToolManager,
    private val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    private val wellKnownPaths: WellKnownPaths,
    private val os: OS.Type,
    private val uiState: UIGlobalState,
    i18nManager: I18nManager,
    private val appScope: CoroutineScope
) : SettingsViewModel.Tools {

    private val i18nState = i18nManager.state

    /**
     * Captured once as a string, and later compared with plain string equality, so input that
     * names the same directory with different spelling counts as a custom location.
     */
    private val defaultInstallLocation: String = wellKnownPaths.userInstallPath.toString()

    private val defaultShellLaunchersLocation: String = shellLaunchersDirectoryManager.defaultDirectory.toString()

    init {
        // Runs on the injected scope so construction does not wait; the results reach the view
        // through diskUsageManager.state.
        appScope.launch {
            diskUsageManager.update(false)
        }
    }

    /**
     * Recomputed whenever any of the four flows emits; a missing download cache size is read as
     * zero through orZero.
     */
    override val state: StateFlow<SettingsViewState.Tools> = combineStates(
        settingsManager.settings,
        lockedSettingsProvider.lockedSettings,
        diskUsageManager.state,
        diskUsageManager.status,
    ) { settings, lockedSettings, diskUsage, diskUsageManagerStatus ->
        val downloadCacheSize = diskUsage.downloadCache?.size.orZero()
        // Arguments are positional. The two Windows-only toggles are null on other systems.
        // Instant rollback reads as on when backupLimit is above zero. Each cleaning flag is true
        // only while the status is Cleaning with that exact target. The download cache flag is
        // true below one million bytes, so 999,999 bytes gives true and 1,000,000 gives false.
        SettingsViewState.Tools(
            LockableValue(
                value = settings.tools.updateAllAutomatically,
                isLocked = lockedSettings.contains(LockedSetting.InstallToolUpdatesAutomatically)
            ),
            if (os == OS.Type.Windows) settings.tools.createStartMenuShortcuts else null,
            if (os == OS.Type.Windows) settings.tools.createFileAssociations else null,
            settings.shellScripts.enabled,
            settings.backupLimit > 0,
            SettingsViewState.DiskUsage(
                diskUsageManagerStatus is DiskUsageManager.Status.Cleaning
                        && diskUsageManagerStatus.target == DiskUsageManager.Status.Cleaning.Target.DOWNLOAD_CACHE,
                diskUsageManagerStatus is DiskUsageManager.Status.Cleaning
                        && diskUsageManagerStatus.target == DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES,
                diskUsage.leftoverIDEDirectories.isNotEmpty(),
                diskUsage.leftoverIDEDirectories.totalFileSize,
                downloadCacheSize,
                downloadCacheSize.bytes < 1_000_000L,
                diskUsage.backups.totalFileSize
            ),
            createLocation(
                defaultInstallLocation,
                settings.getApplicationInstallPath().toString()
            ),
            true,
            createLocation(
                defaultShellLaunchersLocation,
                shellLaunchersDirectoryManager.launchersDirectoryDisplayPath.orEmpty()
            ),
            toolManager.hasFrontendTools()
        )
    }

    /**
     * The generator comes from the caller, while the section is always TOOLS.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.TOOLS
        }
    }

    /**
     * A value equal to the default becomes an empty display value with the default kept as the
     * second field; any other value is kept unchanged.
     */
    private fun createLocation(default: String, value: String) = SettingsViewState.Location(
        if (value == default) "" else value,
        default
    )

    /**
     * Each change handler replaces only its own nested field through copy inside updateSettings,
     * leaving the rest of the settings as they were.
     */
    override fun onUpdateAllAutomaticallyChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(
                tools = it.tools.copy(updateAllAutomatically = value)
            )
        }
    }

    override fun onCreateStartMenuShortcutsChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(
                tools = it.tools.copy(createStartMenuShortcuts = value)
            )
        }
    }

    override fun onCreateFileAssociationChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(
                tools = it.tools.copy(createFileAssociations = value)
            )
        }
    }

    override fun onGenerateShellScriptsChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(
                shellScripts = it.shellScripts.copy(enabled = value)
            )
        }
    }

    /**
     * Maps the toggle to a channel history count: true stores 2, false stores 1.
     */
    override fun onInstantRollbackChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(
                channelHistory = if (value) 2 else 1
            )
        }
    }

    /**
     * The navigation event is processed before the statistics entry is logged, both inside the
     * same coroutine; the generator is always recorded as MOUSE.
     */
    override fun navigateToLeftoverIDEDirectories() {
        launchInAppScope {
            uiState.processEvent(UIEvent.OpenLeftoversIDEDirectories())
            statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
            }
        }
    }

    override fun navigateToFrontendToolsCleanup() {
        launchInAppScope {
            uiState.processEvent(UIEvent.OpenFrontendToolsCleanup)
            statisticsManager.logger.logVararg(Fus.Counters.UI.frontendToolsCleanup) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
            }
        }
    }

    /**
     * Blank input is checked as the default location. The validation is blocking and runs on the
     * calling thread. A NotInPath result is dropped, and any other Error is localized with the
     * current translation state.
     */
    override fun validateInstallLocation(value: String): String? {
        val i18n = i18nState.value
        val installDirectory = value.ifBlank { defaultInstallLocation }

        val error = shellLaunchersDirectoryManager.validateDirectoryBlocking(installDirectory)?.let {
            when (it) {
                is ShellLaunchersDirectoryValidationResults.Error -> if (it is ShellLaunchersDirectoryValidationResults.NotInPath) {
                    // a missing PATH entry is not reported for the install location
                    null
                } else {
                    it.message
                }

                ShellLaunchersDirectoryValidationResults.Valid -> null
            }
        }?.localize(i18n)

        // Only reached when no error was found. On macOS a directory outside both the user and the
        // system install paths, for example /opt/tools, yields the Spotlight warning instead of
        // null.
        if (error == null && os == OS.Type.Mac && !installDirectory.toPath().isInDefaultMacOsInstallPath()) {
            return i18n.tr("Spotlight integration will not work in the selected directory")
        }

        return error
    }

    /**
     * The result is only used to skip NotDirectory, so a directory with any other validation error
     * is still applied.
     */
    override fun onInstallLocationChange(value: String): String {
        val installDirectory = value.ifBlank { defaultInstallLocation }

        shellLaunchersDirectoryManager.validateDirectoryBlocking(installDirectory).also {
            // a path that exists but is not a directory is not applied
            if (it !is ShellLaunchersDirectoryValidationResults.NotDirectory) {
                toolManager.changeInstallationDirectory(installDirectory.toPath())
            }
        }

        // Returns the display value: empty when the input equals the default, otherwise the input
        // as typed, which keeps blank input blank.
        return if (value == defaultInstallLocation) "" else value
    }

    /**
     * Only results of the Error type produce a message; Valid and any other result give null.
     */
    override fun validateShellScriptsLocation(value: String): String? {
        val i18n = i18nState.value
        val directory = value.ifBlank { defaultShellLaunchersLocation }

        shellLaunchersDirectoryManager.validateDirectoryBlocking(directory).let { result ->
            return (result as? ShellLaunchersDirectoryValidationResults.Error)?.message?.localize(i18n)
        }
    }

    override fun onShellLaunchersLocationChange(value: String): String {
        // Clearing the field has a side effect: the default directory is added to PATH before
        // falling back to it, which happens only for blank input.
        val directory = value.ifBlank {
            shellLaunchersDirectoryManager.addDefaultDirectoryToPath()
            defaultShellLaunchersLocation
        }

        // The directory is stored without validation; validateShellScriptsLocation is the separate
        // check for it.
        settingsManager.updateSettings {
            it.copy(
                shellScripts = it.shellScripts.copy(location = directory)
            )
        }

        // Both blank input and an exact match with the default come back as an empty display
        // value.
        return if (directory == defaultShellLaunchersLocation) "" else directory
    }

    /**
     * True when either the user or the system install path contains this path, according to the
     * contains extension.
     */
    private fun Path.isInDefaultMacOsInstallPath() =
        wellKnownPaths.userInstallPath.contains(this) || wellKnownPaths.systemInstallPath.contains(this)

    /**
     * Passes force = true and does not wait for the result; progress reaches the view through the
     * Cleaning status in state.
     */
    override fun cleanBackups() {
        launchInAppScope { diskUsageManager.cleanUpBackups(force = true) }
    }

    override fun cleanDownloadCache() {
        launchInAppScope { diskUsageManager.cleanUpDownloadCache(force = true) }
    }

    /**
     * Every background job in this class is started through this helper on the injected scope.
     */
    private fun launchInAppScope(block: suspend CoroutineScope.() -> Unit) {
        appScope.launch(block = block)
    }
}
