/*
 * A view model that holds editable proxy settings as a StateFlow, fills it from the settings store
 * at construction and on reset, and writes it back on save. Every field edit goes through
 * updateProperty, which applies the edit, resets the connection status to NotChecked and, when
 * auto-save is on, saves at once. The password starts as null and is loaded separately by
 * loadPasswordOnce on the app scope, while save writes it under a mutex in the app scope's
 * context. testConnection moves the status through Connecting to Valid or Failure, depending on
 * whether the supplied call returns non-null.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class LocalProxySettingsViewModel(
    private val settingsManager: SettingsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val uiCoroutineScope: CoroutineScope,
    private val appCoroutineScope: CoroutineScope,
    private val isAutoSaveEnabled: Boolean,
) : SettingsViewModel.Proxy.Transactional {

    /**
     * Makes password writes from separate save calls run one at a time.
     */
    private val passwordMutex = Mutex()

    /**
     * The password starts as null, which loadPasswordOnce reads as not loaded yet.
     */
    private val _state = MutableStateFlow(
        toViewState(settingsManager.settings.value.proxy, null)
    )

    override val state: StateFlow<SettingsViewState.Proxy> = _state

    /**
     * Logs a usage event for expanding the proxy section, tagged with the caller's generator.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.PROXY
        }
    }

    override fun onProxyTypeChange(value: SettingsViewState.Proxy.Type) {
        updateProperty { copy(type = value) }
    }

    override fun onConfigurationUrlChange(value: String) {
        updateProperty { copy(configurationUrl = value) }
    }

    override fun onHostChange(value: String) {
        updateProperty { copy(host = value) }
    }

    override fun onPortChange(value: String) {
        updateProperty { copy(port = value) }
    }

    override fun onUsernameChange(value: String) {
        updateProperty { copy(username = value) }
    }

    override fun onPasswordChange(value: String) {
        updateProperty(isPasswordUpdated = true) { copy(password = value) }
    }

    /**
     * Fills the password only while it is still null, so a value typed through onPasswordChange is
     * not replaced. With a null or empty username it sets an empty string without reading the
     * store.
     */
    override fun loadPasswordOnce() {
        appCoroutineScope.launch {
            // The stored password is only read when a username is set
            if (_state.value.password == null) {
                _state.update {
                    it.copy(password = if (it.username.isNullOrEmpty()) "" else settingsManager.proxyPassword)
                }
            }
        }
    }

    /**
     * Passes straight through to the OS integration.
     */
    override fun openSystemProxySettings() {
        osIntegrationManager.openSystemProxySettings()
    }

    /**
     * For example, onPortChange("8080") sets port to "8080" and status to NotChecked, then with
     * auto-save calls save(false), leaving the stored password untouched. Only onPasswordChange
     * passes true.
     */
    private fun updateProperty(
        isPasswordUpdated: Boolean = false,
        transform: SettingsViewState.Proxy.() -> SettingsViewState.Proxy
    ) {
        // Any edit invalidates the last connection check
        _state.update { it.transform().copy(status = SettingsViewState.Proxy.ConnectionStatus.NotChecked) }
        if (isAutoSaveEnabled) {
            save(isPasswordUpdated)
        }
    }

    override fun save(savePassword: Boolean) {
        // A single snapshot feeds both the settings update and the password write, so they see the
        // same values.
        val proxySettings = state.value
        // A port that is not a number, such as "" or "80a", is stored as 0, and a null username is
        // stored as "". Other auth fields keep their current values.
        settingsManager.updateSettings { it.copy(proxy = it.proxy.copy(type = proxySettings.type.toDomain(), configurationUrl = proxySettings.configurationUrl, host = proxySettings.host, port = proxySettings.port.toIntOrNull() ?: 0, auth = it.proxy.auth.copy(username = proxySettings.username ?: "")))}
        if (savePassword) {
            uiCoroutineScope.launch {
                passwordMutex.withLock {
                    // Launched from the UI scope, but the store write runs in the app scope's
                    // context. A null password is stored as "".
                    withContext(appCoroutineScope.coroutineContext) {
                        settingsManager.proxyPassword = proxySettings.password ?: ""
                    }
                }
            }
        }
    }

    override fun reset() {
        // Drops unsaved edits and sets the password back to null so loadPasswordOnce reads it
        // again.
        _state.value = toViewState(settingsManager.settings.value.proxy, null)
        loadPasswordOnce()
    }

    override suspend fun <T> testConnection(testCall: suspend () -> T?): T? {
        _state.update { it.copy(status = SettingsViewState.Proxy.ConnectionStatus.Connecting) }
        // Cancellation is rethrown so cancelling the caller stops the test. Any other throwable
        // counts as a failed check.
        val callResponse = try {
            testCall()
        } catch (e: CancellationException) {
            throw e
        } catch (th: Throwable) {
            null
        }
        _state.update {
            // Both a null result and an exception give Failure. The result is returned so the
            // caller can use it.
            val connectionStatus = if (callResponse != null)
                SettingsViewState.Proxy.ConnectionStatus.Valid
            else
                (SettingsViewState.Proxy.ConnectionStatus.Failure(trl("Cannot connect")))
            it.copy(status = connectionStatus)
        }
        return callResponse
    }

    /**
     * A port of 0 is shown as an empty string, matching save, which turns an empty port back into
     * 0. The enabled and systemProxySettingsAvailable flags are always true here.
     */
    private fun toViewState(settings: ProxySettings, password: String?): SettingsViewState.Proxy {
        return SettingsViewState.Proxy(
            availableTypes = SettingsViewState.Proxy.Type.entries,
            type = settings.type.toViewState(),
            configurationUrl = settings.configurationUrl,
            host = settings.host,
            port = if (settings.port == 0) {
                ""
            } else {
                settings.port.toString()
            },
            username = settings.auth.username,
            password = password,
            enabled = true,
            systemProxySettingsAvailable = true,
            status = SettingsViewState.Proxy.ConnectionStatus.NotChecked
        )
    }

    /**
     * One-to-one mapping. The when has no else branch, so it only compiles while every domain type
     * is covered.
     */
    private fun ProxyType.toViewState(): SettingsViewState.Proxy.Type {
        return when (this) {
            ProxyType.Disabled -> SettingsViewState.Proxy.Type.Disabled
            ProxyType.System -> SettingsViewState.Proxy.Type.System
            ProxyType.Automatic -> SettingsViewState.Proxy.Type.Automatic
            ProxyType.HTTP -> SettingsViewState.Proxy.Type.HTTP
            ProxyType.SOCKS -> SettingsViewState.Proxy.Type.SOCKS
        }
    }

    /**
     * The reverse of the mapping above, used by save.
     */
    private fun SettingsViewState.Proxy.Type.toDomain(): ProxyType {
        return when (this) {
            SettingsViewState.Proxy.Type.Disabled -> ProxyType.Disabled
            SettingsViewState.Proxy.Type.System -> ProxyType.System
            SettingsViewState.Proxy.Type.Automatic -> ProxyType.Automatic
            SettingsViewState.Proxy.Type.HTTP -> ProxyType.HTTP
            SettingsViewState.Proxy.Type.SOCKS -> ProxyType.SOCKS
        }
    }
}
