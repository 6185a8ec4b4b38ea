/*
 * Backs the advanced settings section of the settings screen. `state` merges the persisted
 * settings from `SettingsManager` with a locally held additional header value into one view state.
 * Each change handler writes one field back through `updateAdvancedSettings` or
 * `updateInternalSettings`, and those writes reach the UI through the settings flow. The header
 * value is kept outside that flow: it starts null and is filled lazily by
 * `loadAdditionalHeaderOnce`. Edits to it are shown at once and then stored in
 * `settingsManager.apiKeyHeaderValue` under a mutex.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.defaultLogLevel
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.openssh.CommonOpenSshPathsProvider
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.openssh.SshExecutableValidator
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateAdvancedSettings
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.tinylog.Level

internal class LocalAdvancedSettingsViewModel(
    private val settingsManager: SettingsManager,
    private val statisticsManager: StatisticsManager,
    private val loggingProvider: ToolboxLoggingProvider,
    commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
    private val sshExecutableValidator: SshExecutableValidator,
    private val uiCoroutineScope: CoroutineScope,
    private val appCoroutineScope: CoroutineScope
) : SettingsViewModel.Advanced {

    /**
     * Serializes writes of `apiKeyHeaderValue`, so two header edits never store at the same time.
     */
    private val additionalHeaderValueMutex = Mutex()
    /**
     * Null means the value has not been loaded yet. `loadAdditionalHeaderOnce` fills it only while
     * it is null, so text the user has already typed is not replaced by the stored value.
     */
    private val additionalHeaderValue: MutableStateFlow<String?> = MutableStateFlow(null)

    /**
     * `loggingLevel` is read from `loggingProvider` each time either source emits, not from
     * settings. `onLoggingLevelChange` sets the provider level before updating settings, so the
     * settings emission that follows shows the new level. `sshExecutableLocations` is null unless
     * the internal gateway flag is on.
     */
    override val state: StateFlow<SettingsViewState.Advanced> = combineStates(
        settingsManager.settings,
        additionalHeaderValue
    ) { settings, additionalHeaderValue ->
        SettingsViewState.Advanced(
            showInstalledBuild = settings.advanced.showInstalledBuild,
            allowPatches = settings.advanced.allowPatches,
            submitExceptionsAutomatically = settings.advanced.submitExceptionsAutomatically,
            additionalHeaderName = settings.advanced.apiKeyHeader,
            additionalHeaderValue = additionalHeaderValue,
            loggingLevel = loggingProvider.getLevel(),
            availableLoggingLevels = SettingsViewModel.Advanced.availableLoggingLevels,
            graphicsApi = settings.internal.graphicsApi,
            httpLoggingVerbosity = settings.advanced.httpLoggingVerbosity,
            availableHttpLoggingVerbosity = SettingsViewModel.Advanced.availableHttpLoggingVerbosity,
            userSelectedSshExecutable = settings.advanced.userSelectedSshExecutable,
            sshExecutableLocations = commonOpenSshPathsProvider.paths.takeIf { settings.internal.gateway }
        )
    }

    /**
     * Records a statistics event for the section being expanded, tagged with the advanced section
     * and the caller's generator.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.ADVANCED
        }
    }

    override fun onShowInstalledBuildChange(value: Boolean) {
        settingsManager.updateAdvancedSettings { it.copy(showInstalledBuild = value) }
    }

    override fun onAllowPatchesChange(value: Boolean) {
        settingsManager.updateAdvancedSettings { it.copy(allowPatches = value) }
    }

    override fun onSubmitExceptionsAutomaticallyChange(value: Boolean) {
        settingsManager.updateAdvancedSettings { it.copy(submitExceptionsAutomatically = value) }
    }

    override fun onAdditionalHeaderNameChange(value: String) {
        settingsManager.updateAdvancedSettings { it.copy(apiKeyHeader = value) }
    }

    override fun onAdditionalHeaderValueChange(value: String) {
        // The in-memory value is set first so the view state reflects typing immediately, before
        // the slower store completes.
        uiCoroutineScope.launch {
            additionalHeaderValue.value = value

            updateAdditionalHeaderValue(value)
        }
    }

    private suspend fun updateAdditionalHeaderValue(value: String) {
        additionalHeaderValueMutex.withLock {
            // The store runs in the app scope's context rather than the UI scope's.
            withContext(appCoroutineScope.coroutineContext) {
                settingsManager.apiKeyHeaderValue = value
            }
        }
    }

    override fun onGraphicsApiChange(value: GraphicsApi) {
        settingsManager.updateInternalSettings { it.copy(graphicsApi = value) }
    }

    override fun onLoggingLevelChange(value: Level) {
        loggingProvider.setLevel(value)
        settingsManager.updateAdvancedSettings {
            // A log level is persisted only when it differs from `Build.defaultLogLevel`, compared
            // ignoring case. Choosing the default stores null instead of its name.
            it.copy(logLevel = value.toString().takeIf { level -> !level.equals(Build.defaultLogLevel, ignoreCase = true) })
        }
    }

    override fun onHttpLoggingVerbosityChange(value: HttpLoggingVerbosity) {
        settingsManager.updateAdvancedSettings { it.copy(httpLoggingVerbosity = value) }
    }

    override fun onSshExecutableChange(value: SshExecutable?) {
        settingsManager.updateAdvancedSettings { it.copy(userSelectedSshExecutable = value) }
    }

    /**
     * Returns true only when the validator accepts the path. On success, client type and version
     * come from the validator, while location and name are both the raw path string. On failure,
     * settings stay unchanged.
     */
    override fun onCustomSshExecutablePathChange(value: String): Boolean {
        return when (val res = sshExecutableValidator.validate(value)) {
            is SshExecutableValidator.Result.Success -> {
                settingsManager.updateAdvancedSettings {
                    it.copy(
                        userSelectedSshExecutable = SshExecutable(
                            type = res.clientType,
                            version = res.version,
                            location = value,
                            name = value
                        )
                    )
                }
                true
            }

            is SshExecutableValidator.Result.Failure -> false
        }
    }

    /**
     * Uses the header name from the current state. When that name is null or empty, the value
     * becomes an empty string without reading `apiKeyHeaderValue`. Once the value is non-null,
     * later calls do nothing.
     */
    override fun loadAdditionalHeaderOnce() {
        appCoroutineScope.launch {
            if (additionalHeaderValue.value == null) {
                val additionalHeaderName = state.value.additionalHeaderName
                additionalHeaderValue.value = if (!additionalHeaderName.isNullOrEmpty()) {
                    settingsManager.apiKeyHeaderValue
                } else {
                    ""
                }
            }
        }
    }
}
