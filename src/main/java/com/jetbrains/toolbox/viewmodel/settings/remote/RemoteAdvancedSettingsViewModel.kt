/*
 * Exposes the advanced settings of a remote environment as one nullable view state and forwards
 * the user's edits to a remote settings service. The state joins the service's settings flow with
 * the environment descriptor, which are both loaded in the environment scope. The handlers for
 * logging level, HTTP verbosity and patches each start a fire-and-forget coroutine. The SSH
 * handlers do nothing, and handlers for other settings throw.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agent.network.mappers.toDto
import com.jetbrains.toolbox.agent.network.mappers.toLoggingLevel
import com.jetbrains.toolbox.agent.network.mappers.toVerbosity
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.tinylog.Level

class RemoteAdvancedSettingsViewModel(
    private val settingsService: SettingsService, private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val envCoroutineScope: CoroutineScope, publishCoroutineScope: CoroutineScope,
) : SettingsViewModel.Advanced {
    /**
     * The lambda returns null while either input is still null, so the view state stays null until
     * both the settings and the descriptor are available.
     */
    override val state = combineStates(
        createFromSuspending(envCoroutineScope, null) {
            // The suspending stateIn waits for the first settings value and then keeps the flow
            // shared in publishCoroutineScope, so later setting changes can reach the view state.
            settingsService.getSettings().stateIn(publishCoroutineScope)
        },
        createFromSuspending(envCoroutineScope, null) {
            environmentDescriptorManager.getEnvironmentDescriptor()
        }
    ) { settingsDto, environmentDescriptor ->
        if (settingsDto == null || environmentDescriptor == null) {
            return@combineStates null
        }
        val toolboxVersion = null
        // A settings object with no logging level is shown as INFO.
        val selectedLoggingLevel = settingsDto.loggingLevel?.toLoggingLevel() ?: Level.INFO
        val availableLoggingLevels = SettingsViewModel.Advanced.availableLoggingLevels
        val selectedHttpLoggingVerbosity = settingsDto.httpLoggingVerbosity.toVerbosity()
        val availableHttpLoggingVerbosity = SettingsViewModel.Advanced.availableHttpLoggingVerbosity
        // Patches setting is only exposed when the environment allows updates
        val selectedAllowPatches = settingsDto.allowPatches!!.takeIf { environmentDescriptor.tools.allowUpdate }
        // The SSH fields and the toolbox version are left null, which matches the no-op SSH
        // handlers below.
        val selectedSshExecutable  = null
        val isCustomSshPathEnabled = null
        val customSshExecutablePath = null
        val isSshPathEnabled = null
        val availableSshExecutables = null

        // The arguments are positional, so their order must match the constructor of
        // SettingsViewState.Advanced; the literal null fills the eighth parameter.
        return@combineStates SettingsViewState.Advanced(
            toolboxVersion,
            selectedAllowPatches,
            availableSshExecutables,
            selectedSshExecutable,
            customSshExecutablePath,
            selectedLoggingLevel,
            availableLoggingLevels,
            null,
            selectedHttpLoggingVerbosity,
            availableHttpLoggingVerbosity,
            isCustomSshPathEnabled,
            isSshPathEnabled,
        )
    }

    /**
     * Only the service is called here; the view state changes only if the settings flow later
     * emits the new value.
     */
    override fun onAllowPatchesChange(value: Boolean) {
        launchInEnvScope {
            settingsService.setAllowPatches(value)
        }
    }

    override fun onLoggingLevelChange(value: Level) {
        launchInEnvScope {
            settingsService.setLoggingLevel(value.toDto())
        }
    }

    override fun onHttpLoggingVerbosityChange(value: HttpLoggingVerbosity) {
        launchInEnvScope {
            settingsService.setHttpLoggingVerbosity(value.toDto())
        }
    }

    override fun onSshExecutableChange(value: SshExecutable?) {
        //method not supported on remote environment
    }

    override fun onCustomSshExecutablePathChange(value: String): Boolean {
        //method not supported on remote environment
        return false
    }

    /**
     * Launches the block on envCoroutineScope and returns at once, so the UI handlers above never
     * wait for the remote call to finish.
     */
    private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
        envCoroutineScope.launch(block = block)
    }

    /**
     * Left empty, so expanding the section is ignored rather than throwing like the handlers
     * below.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
    }

    /**
     * Calling this throws IllegalStateException, so callers must not offer this setting for a
     * remote environment.
     */
    override fun onShowInstalledBuildChange(value: Boolean) {
        methodIsNotSupported()
    }

    override fun onSubmitExceptionsAutomaticallyChange(value: Boolean) {
        methodIsNotSupported()
    }

    override fun onAdditionalHeaderNameChange(value: String) {
        methodIsNotSupported()
    }

    override fun onAdditionalHeaderValueChange(value: String) {
        methodIsNotSupported()
    }

    override fun onGraphicsApiChange(value: GraphicsApi) {
        methodIsNotSupported()
    }

    override fun loadAdditionalHeaderOnce() {
        methodIsNotSupported()
    }

    /**
     * The Nothing return type tells the compiler that calls to this method never return normally.
     */
    private fun methodIsNotSupported(): Nothing {
        throw IllegalStateException("method is not supported")
    }

}
