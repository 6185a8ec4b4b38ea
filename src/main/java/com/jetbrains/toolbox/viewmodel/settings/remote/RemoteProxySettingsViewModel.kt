/*
 * Shows the remote agent's proxy settings as form state and sends each user edit back to the
 * agent's settings service. The state starts as an empty, disabled placeholder and then follows
 * the agent's settings flow, mapping each settings snapshot into a view state. Every change
 * handler launches its write in envCoroutineScope and returns without waiting. A password edit is
 * also saved to the local password store. Connection testing, opening system proxy settings and
 * one-time password loading throw an error.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import config.RemoteProxyPasswordStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemoteProxySettingsViewModel(
    private val settingsService: SettingsService,
    private val envCoroutineScope: CoroutineScope,
    private val publishCoroutineScope: CoroutineScope,
    private val proxyPasswordStore: RemoteProxyPasswordStore,
) : SettingsViewModel.Proxy {
    /**
     * Until the agent sends its settings the form shows empty and disabled.
     */
    override val state: StateFlow<SettingsViewState.Proxy> = createFromSuspending(
        envCoroutineScope,
        SettingsViewState.Proxy(
            SettingsViewState.Proxy.Type.entries, SettingsViewState.Proxy.Type.System, "", "", "", null, null,
            enabled = false,
            systemProxySettingsAvailable = false,
            status = SettingsViewState.Proxy.ConnectionStatus.NotChecked,
        )
    ) {
        // The suspending stateIn waits for the agent's first settings value and then keeps
        // collecting in publishCoroutineScope, so the mapped state follows every later change.
        settingsService.getSettings()
            .stateIn(publishCoroutineScope)
            .mapState {
                // The password field is always empty here, because the mapped snapshot never
                // supplies the stored password.
                SettingsViewState.Proxy(
                    availableTypes = SettingsViewState.Proxy.Type.entries,
                    type = it.proxy.type.toProxyType(),
                    configurationUrl = it.proxy.configurationUrl,
                    host = it.proxy.host,
                    port = if (it.proxy.port == 0) "" else it.proxy.port.toString(),
                    username = it.proxy.username,
                    password = "",
                    enabled = true,
                    // the remote agent cannot open this machine's system proxy settings
                    systemProxySettingsAvailable = false,
                    status = SettingsViewState.Proxy.ConnectionStatus.NotChecked,
                )
            }
    }

    override fun onProxyTypeChange(value: SettingsViewState.Proxy.Type) = launchInEnvScope {
        settingsService.setProxyType(value.toDto())
    }

    override fun onConfigurationUrlChange(value: String) = launchInEnvScope {
        settingsService.setProxyConfigurationUrl(value)
    }

    override fun onHostChange(value: String) = launchInEnvScope {
        settingsService.setProxyHost(value)
    }

    override fun onPortChange(value: String) = launchInEnvScope {
        // Empty or non-numeric input is sent as 0. For example, "abc" becomes 0, which the mapped
        // state then shows as an empty port field.
        val port = value.toIntOrNull() ?: 0
        settingsService.setProxyPort(port)
    }

    override fun onUsernameChange(value: String) = launchInEnvScope {
        settingsService.setProxyUsername(value)
    }

    override fun onPasswordChange(value: String) = launchInEnvScope {
        // Stores the password locally without waiting for it to finish
        publishCoroutineScope.launch {
            // The launch is owned by publishCoroutineScope, but the store assignment runs in the
            // env scope's context.
            withContext(envCoroutineScope.coroutineContext) {
                proxyPasswordStore.proxyPassword = value
            }
        }

        settingsService.setProxyPassword(value)
    }

    /**
     * Expanding the section does nothing.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) = Unit

    /**
     * No ordering between successive launches is enforced here, and failures surface only through
     * the scope.
     */
    private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
        envCoroutineScope.launch(block = block)
    }

    /**
     * This is a one-to-one exhaustive mapping. Adding a type constant requires updating both this
     * function and toProxyType.
     */
    private fun SettingsViewState.Proxy.Type.toDto() : ProxyDto.Type = when (this) {
        SettingsViewState.Proxy.Type.Disabled -> ProxyDto.Type.Disabled
        SettingsViewState.Proxy.Type.System -> ProxyDto.Type.System
        SettingsViewState.Proxy.Type.Automatic -> ProxyDto.Type.Automatic
        SettingsViewState.Proxy.Type.HTTP -> ProxyDto.Type.HTTP
        SettingsViewState.Proxy.Type.SOCKS -> ProxyDto.Type.SOCKS
    }

    private fun ProxyDto.Type.toProxyType() : SettingsViewState.Proxy.Type = when (this) {
        ProxyDto.Type.Disabled -> SettingsViewState.Proxy.Type.Disabled
        ProxyDto.Type.System -> SettingsViewState.Proxy.Type.System
        ProxyDto.Type.Automatic -> SettingsViewState.Proxy.Type.Automatic
        ProxyDto.Type.HTTP -> SettingsViewState.Proxy.Type.HTTP
        ProxyDto.Type.SOCKS -> SettingsViewState.Proxy.Type.SOCKS
    }

    /**
     * This throws before testCall is ever invoked.
     */
    override suspend fun <T : Any?> testConnection(testCall: suspend () -> T?) = methodIsNotSupported()

    override fun openSystemProxySettings() = methodIsNotSupported()

    override fun loadPasswordOnce() = methodIsNotSupported()

    /**
     * The Nothing return type lets this call stand in for any expected result; it throws
     * IllegalStateException.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")
}
