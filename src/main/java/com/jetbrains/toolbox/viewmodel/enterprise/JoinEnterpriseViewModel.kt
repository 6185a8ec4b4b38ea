/*
 * Drives the enterprise-join flow for one config link. On creation it shows the Connecting screen
 * and checks configUrl through the proxy settings' connection test. A validated suggestion moves
 * the state to ProposeConfig, where accept applies it, marks the invitation done and opens the
 * login URL from the account provider. The user can switch to ProxySettings and come back through
 * showProposeConfig, which restarts the check. All screen changes go through the single _state
 * flow, and the async work runs in the supplied coroutineScope.
 */
package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class JoinEnterpriseViewModel(
    val configUrl: String,
    val cwmConnectionAfter: Boolean,

    internal val invitationManager: EnterpriseInvitationManager,
    private val configManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    val proxySettingsViewModel: SettingsViewModel.Proxy.Transactional,
    private val urlHandler: UrlHandler,

    private val coroutineScope: CoroutineScope
) {
    data class State(
        val screen: Screen
    )

    sealed class Screen {
        data object Connecting : Screen()
        data class ProposeConfig(val configSuggestion: ToolboxEnterpriseMachineConfigSuggestion) : Screen()
        data object ProxySettings : Screen()
    }

    private val _state = MutableStateFlow(State(Screen.Connecting as Screen))
    val state = _state.asStateFlow()

    /**
     * The check starts as soon as the view model is built, and the screen stays Connecting until
     * it succeeds.
     */
    init {
        showProposeConfig()
    }

    fun showProposeConfig() {
        _state.update {
            it.copy(
                screen = Screen.Connecting
            )
        }
        testConnection()
    }

    fun showProxySettings() {
        _state.update {
            it.copy(
                screen = Screen.ProxySettings
            )
        }
    }

    /**
     * If the test yields null, no update is made, so the screen stays as it was, for example
     * Connecting.
     */
    fun testConnection() {
        coroutineScope.launch {
            val configSuggestion = proxySettingsViewModel.testConnection {
                invitationManager.readAndValidate(configUrl)
            }

            if (configSuggestion != null) {
                _state.update {
                    it.copy(
                        screen = Screen.ProposeConfig(configSuggestion)
                    )
                }
            }
        }
    }

    fun accept() {
        // The screen is read at call time, and on any screen other than ProposeConfig the call
        // does nothing.
        val screen = state.value.screen
        if (screen is Screen.ProposeConfig) {
            val configSuggestion = screen.configSuggestion
            coroutineScope.launch {
                // These steps run in sequence in one coroutine: the config is accepted, the
                // invitation is marked done, then login starts with the suggestion's config and
                // the returned URI is opened.
                configManager.acceptConfigFromLink(configSuggestion)
                invitationManager.done()

                val uri = enterpriseAccountProvider.initiateLogin(configSuggestion.config)
                urlHandler.openUrl(uri)
            }
        }
    }

    fun done() {
        invitationManager.done()
    }
}
