/*
 * Builds the tools settings screen for a remote development environment and forwards the user's
 * changes to the remote services. The `state` flow combines three sources (settings, disk usage
 * and the environment descriptor), each loaded through `envCoroutineScope` with null passed as its
 * starting value. `toolsState` turns them into one view state, which stays null until all three
 * are present. Most actions are launched without waiting in `envCoroutineScope`. The install
 * location check and change instead block the calling thread with `runBlocking` so they can return
 * a result. Features that exist only on the local machine either do nothing or throw.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.utils.toUIDevEnvironmentId
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.settings.toLockableValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class RemoteToolsSettingsViewModel(
    private val devEnvironmentId: DevEnvironmentId,
    private val settingsService: SettingsService,
    private val diskUsageService: DiskUsageService,
    private val i18nState: StateFlow<I18n>,
    private val uiGlobalState: UIGlobalState,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val envCoroutineScope: CoroutineScope,
    publishCoroutineScope: CoroutineScope,
) : SettingsViewModel.Tools {

    /**
     * Recomputed whenever any of the three sources emits, so a settings or disk usage change
     * reaches the screen without a reload.
     */
    override val state: StateFlow<SettingsViewState.Tools?> =
        combineStates(
            envCoroutineScope.createFromSuspending(null) {
                // The suspending `stateIn` waits for the first settings value before the result is
                // handed to `combineStates`, and the resulting flow lives in
                // `publishCoroutineScope`.
                settingsService.getSettings().stateIn(publishCoroutineScope)
            },
            envCoroutineScope.createFromSuspending(null) {
                diskUsageService.getDiskUsage().stateIn(publishCoroutineScope)
            },
            envCoroutineScope.createFromSuspending(null) {
                environmentDescriptorManager.getEnvironmentDescriptor()
            }) { settings, diskUsage, environmentDescriptor ->
            toolsState(settings, diskUsage, environmentDescriptor)
        }

    override fun onUpdateAllAutomaticallyChange(value: Boolean) {
        launchInEnvScope {
            settingsService.setUpdateAllAutomatically(value)
        }
    }

    override fun onInstantRollbackChange(value: Boolean) {
        launchInEnvScope {
            settingsService.setInstantRollback(value)
        }
    }

    /**
     * A null from the service means the path is acceptable and is returned as is. Each error is
     * mapped onto the matching shell launcher result only to reuse its message, which is localized
     * with the current `I18n`. For example, `NotWritable` becomes the localized `NotWritable`
     * message.
     */
    override fun validateInstallLocation(value: String): String? = runBlocking {
        settingsService.validateInstallLocation(value)?.let {
            when (it) {
                DirectoryValidationErrorDto.NotDirectory -> ShellLaunchersDirectoryValidationResults.NotDirectory
                DirectoryValidationErrorDto.NotExists -> ShellLaunchersDirectoryValidationResults.NotExists
                DirectoryValidationErrorDto.NotWritable -> ShellLaunchersDirectoryValidationResults.NotWritable
            }.message.localize(i18nState.value)
        }
    }

    /**
     * Blocks the caller until the remote side answers and returns the service's string unchanged.
     */
    override fun onInstallLocationChange(value: String): String = runBlocking {
        settingsService.setInstallLocation(value)
    }

    override fun navigateToLeftoverIDEDirectories() {
        launchInEnvScope {
            uiGlobalState.processEvent(
                UIEvent.OpenLeftoversIDEDirectories(
                    devEnvironmentId.toUIDevEnvironmentId()
                )
            )
        }
    }

    /**
     * Intentionally empty, so a call here has no effect, unlike the methods below that throw.
     */
    override fun navigateToFrontendToolsCleanup() {
        //not supported in remote dev
    }

    override fun cleanBackups() {
        launchInEnvScope {
            diskUsageService.cleanBackups()
        }
    }

    override fun cleanDownloadCache() {
        launchInEnvScope {
            diskUsageService.cleanDownloadCache()
        }
    }

    /**
     * The returned `Job` is not kept, so callers cannot await or cancel a single action; it lives
     * only as long as `envCoroutineScope`.
     */
    private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
        envCoroutineScope.launch(block = block)
    }

    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        //not used in remote dev
    }

    /**
     * These throw `IllegalStateException` when called. The UI should not offer them, because
     * `toolsState` sets their fields to null.
     */
    override fun onCreateStartMenuShortcutsChange(value: Boolean) = methodIsNotSupported()

    override fun onCreateFileAssociationChange(value: Boolean) = methodIsNotSupported()

    override fun validateShellScriptsLocation(value: String) = methodIsNotSupported()

    override fun onShellLaunchersLocationChange(value: String) = methodIsNotSupported()

    override fun onGenerateShellScriptsChange(value: Boolean) = methodIsNotSupported()

    private fun toolsState(
        settings: SettingsDto?,
        diskUsage: DiskUsageDto?,
        environmentDescriptor: EnvironmentDescriptor?
    ): SettingsViewState.Tools? {
        // Any missing source makes the whole state null, so partial data is never shown.
        return if (settings == null || diskUsage == null || environmentDescriptor == null) {
            null
        } else if (environmentDescriptor.tools.allowUpdate || environmentDescriptor.tools.allowInstallation) {
            // The download cache counts as empty below 1_000_000. A size of 999_999 gives true,
            // and 1_000_000 gives false.
            SettingsViewState.Tools(
                updateAllAutomatically = settings.updateToolsAutomatically.toLockableValue()
                    .takeIf { environmentDescriptor.tools.allowUpdate },
                createStartMenuShortcuts = null, //not supported in remote dev
                createFileAssociations = null, //not supported in remote dev
                generateShellScripts = null, //not supported in remote dev
                instantRollback = settings.instantRollback.takeIf { environmentDescriptor.tools.allowUpdate },
                diskUsage = SettingsViewState.DiskUsage(
                    cleaningDownloadCache = diskUsage.cleaningDownloadCache,
                    removingPreviousVersions = diskUsage.removingPreviousVersions,
                    hasLeftovers = diskUsage.hasLeftovers,
                    leftoversSize = FileSize(diskUsage.leftoversSize),
                    downloadCacheSize = FileSize(diskUsage.downloadCacheSize),
                    isDownloadCacheEmpty = diskUsage.downloadCacheSize < 1_000_000L,
                    backupsSize = FileSize(diskUsage.backupsSize)
                ),
                installLocation = SettingsViewState.Location(
                    value = settings.installLocation,
                    defaultValue = settings.defaultInstallLocation
                ).takeIf { environmentDescriptor.tools.allowInstallation },
                filePickerAvailable = false,
                shellLaunchersLocation = null, //not supported in remote dev
                hasFrontendTools = false
            )

        } else {
            // With neither updating nor installation allowed, the state is null, which is the same
            // as while data is still loading.
            null
        }
    }

    /**
     * Returning `Nothing` lets every unsupported override above use this one function whatever its
     * declared return type.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")
}
