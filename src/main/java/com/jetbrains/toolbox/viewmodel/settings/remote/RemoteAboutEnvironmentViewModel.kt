/*
 * Produces the About Environment state for a remote environment. Inside envCoroutineScope, a
 * suspending block asks the settings service for environment info. It then maps the
 * installed-tools count flow into AboutEnvironmentState values that combine OS, CPU and memory,
 * disk, and agent build data, with localized system-requirement warnings. Until that block
 * produces its flow, the state holds the initial null passed to createFromSuspending.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.checkCoreInfo
import com.jetbrains.toolbox.checkStorageInfo
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.AgentInfo
import com.jetbrains.toolbox.viewmodel.settings.CoreInfo
import com.jetbrains.toolbox.viewmodel.settings.OsInfo
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.StorageInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class RemoteAboutEnvironmentViewModel(
    private val settingsService: SettingsService,
    private val toolManipulationService: ToolManipulationService,
    private val i18nState: StateFlow<I18n>,
    envCoroutineScope: CoroutineScope,
    publishCoroutineScope: CoroutineScope,
) : SettingsViewModel.AboutEnvironment {

    /**
     * Environment info is fetched once per run of this block. After that, only emissions of the
     * tools count produce new states, and each one reuses the same os and systemInfo snapshot.
     */
    override val state: StateFlow<AboutEnvironmentState?> = envCoroutineScope.createFromSuspending<AboutEnvironmentState?>(null) {
        val env = settingsService.getEnvironmentInfo()
        val os = env.os
        val systemInfo = env.systemInfo

        toolManipulationService.getInstalledToolsNumber().map { toolsNumber ->
            val osInfo = OsInfo(os.type, os.presentableName)
            val cpuArch = systemInfo.cpuArch
            val cpuCores = systemInfo.cpuCores
            val totalMemoryBytes = systemInfo.totalMemoryBytes
            // The check returns a message or null, and only a non-null message is localized. The
            // language is read from i18nState.value when the mapping runs, so a language change
            // alone does not trigger a new state.
            val coreSystemRequirementsInfoMessage = systemInfo.checkCoreInfo(SystemRequirements.Remote)
            val coreSystemRequirementsInfo = coreSystemRequirementsInfoMessage?.let {
                coreSystemRequirementsInfoMessage.localize(i18nState.value)
            }

            val coreInfo =
                CoreInfo(cpuArch, cpuCores, totalMemoryBytes, coreSystemRequirementsInfo)

            // If the tools count is null, the storage check is skipped and the storage warning
            // stays null. Otherwise the check receives whether any tools are installed: a count of
            // 0 gives false, and 3 gives true.
            val storageSystemRequirementsInfoMessage = toolsNumber?.let { systemInfo.checkStorageInfo(
                toolsNumber > 0,
                SystemRequirements.Remote
            ) }
            val storageSystemRequirementsInfo = storageSystemRequirementsInfoMessage?.let {
                it.localize(i18nState.value)
            }
            val storageInfo = StorageInfo(
                systemInfo.freeDiskSpaceBytes,
                systemInfo.totalDiskSpaceBytes,
                storageSystemRequirementsInfo
            )

            val agentInfo = AgentInfo(env.agent.buildNumber)

            AboutEnvironmentState(
                os = osInfo,
                core = coreInfo,
                storage = storageInfo,
                agent = agentInfo
            )
        }.stateIn(publishCoroutineScope)
    }
}
