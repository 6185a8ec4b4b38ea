/*
 * Builds the accounts section of the settings screen and carries out its account actions. Six
 * state sources (enterprise config, both active accounts, the JetBrains Account auth state, the
 * troubleshooting flag and enterprise Toolbox settings) are combined into one view state. The
 * action methods log a usage statistic and then call the account providers. Leaving the
 * organization and logging out run on appCoroutineScope and read their account id from the latest
 * combined state. The loginCancelledState flag ties cancelLogin and login to the filter on the
 * automatic-login event stream.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class LocalAccountsSettingsViewModel(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val jetBrainsAccountProvider: JetBrainsAccountProvider,
    private val statisticsManager: StatisticsManager,
    private val urlHandler: UrlHandler,
    jbaConfig: JetBrainsAccountConfig,
    private val appCoroutineScope: CoroutineScope,
    uiCoroutineScope: CoroutineScope,
) : SettingsViewModel.Accounts {
    /**
     * While true, the JetBrains Account entry shows Troubleshooting whatever the login state; only
     * startTroubleshooting and endTroubleshooting change it.
     */
    private val isTroubleshooting = MutableStateFlow(false)

    // Set once the user cancels login; suppresses the automatic login event
    private var loginCancelledState = false

    /**
     * Recomputed whenever any of the six sources emits, so the view state always reflects the
     * latest value of each.
     */
    override val state: StateFlow<SettingsViewState.Accounts> = combineStates(
        enterpriseConfigManager.config,
        enterpriseAccountProvider.activeAccount,
        jetBrainsAccountProvider.activeAccount,
        jetBrainsAccountProvider.authState,
        isTroubleshooting,
        enterpriseToolboxSettingsProvider.settings
    ) { enterpriseConfig, enterpriseAccount, jbaAccount, jbaAuthState, troubleshooting, enterpriseToolboxSettings ->
        val enterprise = enterpriseConfig?.let { config ->
            SettingsViewState.Enterprise(
                account = enterpriseAccount?.let {
                    // The enterprise section is null when there is no enterprise config, and its
                    // account is null when there is a config but no enterprise account;
                    // admin-level configs hide the leave button.
                    SettingsViewState.Enterprise.Account(
                        id = it.id,
                        fullName = it.fullName,
                        email = it.email
                    )
                },
                companyLogoUrl = config.machineConfig.companyLogoUrl,
                companyName = config.machineConfig.companyName,
                tbeServerUrl = config.machineConfig.tbeServerUrl,
                showLeaveButton = !config.isAdminLevel
            )
        }

        SettingsViewState.Accounts(
            jetBrainsAccount = when {
                // Branch order sets priority: troubleshooting, then a present account even if
                // authState is non-null, then a login in progress, then enterprise hiding, then
                // LoggedOut.
                troubleshooting -> SettingsViewState.JetBrainsAccount.Troubleshooting
                jbaAccount != null -> {
                    // An empty fullName falls back to the email before trimming, so a fullName of
                    // " Ann " shows "Ann", and "" shows the email; all emails become one
                    // newline-separated string.
                    SettingsViewState.JetBrainsAccount.LoggedIn(
                        id = jbaAccount.id,
                        fullName = jbaAccount.fullName.ifEmpty { jbaAccount.email }.trim(),
                        email = jbaAccount.email,
                        allEmails = jbaAccount.allEmails.joinToString("\n")
                    )
                }

                // Hiding applies only when no other branch matched; a null settings object or null
                // value falls through to LoggedOut, since only an explicit false hides the entry.
                jbaAuthState != null -> SettingsViewState.JetBrainsAccount.LoggingIn
                //do not show jbaLogin item when the enterprise settings disable it
                (enterpriseToolboxSettings?.showJetBrainsAccountLogin?.value == false) -> null
                else -> SettingsViewState.JetBrainsAccount.LoggedOut
            },
            enterprise = enterprise
        )
    }

    /**
     * Follows the account config, so a change to its URLs updates the sign-up link.
     */
    override val jbaSignUpUrl: StateFlow<String> = jbaConfig.urls.mapState { it.signupUrl }
    /**
     * The filter reads loginCancelledState as each event arrives, so after a cancel automatic
     * logins are dropped until login() resets the flag. Manual logins never reach
     * subscribers. Lazily starts collecting only at the first subscriber, and with no replay any
     * event before that is lost.
     */
    override val loggedInAutomatically: SharedFlow<Unit> = jetBrainsAccountProvider.authEvent
        .filter { it is AuthEvent.LoggedIn && !it.config.manual && !loginCancelledState }
        .map { }
        .shareIn(uiCoroutineScope, SharingStarted.Lazily)

    override fun onCreateAccountClicked() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.REGISTER,
            FusEnums.UIGenerator.MOUSE
        )
    }

    override fun startTroubleshooting() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.TROUBLESHOOT,
            FusEnums.UIGenerator.MOUSE,
        )
        // The statistic is logged on every call, even if troubleshooting is already on.
        isTroubleshooting.value = true
    }

    override fun endTroubleshooting() {
        isTroubleshooting.value = false
    }

    override fun leaveEnterprise() {
        appCoroutineScope.launch {
            try {
                // The enterprise account id comes from the current view state; if logout throws,
                // leaveOrganization is skipped and the error is only logged.
                state.value.enterprise?.account?.let { enterpriseAccountProvider.logout(it.id) }
                enterpriseConfigManager.leaveOrganization()
            } catch (t: Throwable) {
                Logger.error(t, "Cannot leave organization")
            }
        }
    }

    override fun login() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.LOGIN,
            FusEnums.UIGenerator.MOUSE
        )

        // Reset before starting the flow, so the automatic login event from this attempt passes
        // the filter.
        loginCancelledState = false
        // The provider returns the login URL, which urlHandler opens for the user.
        val loginUrl = jetBrainsAccountProvider.initiateLogin()
        urlHandler.openUrl(loginUrl)
    }

    override fun logout() {
        appCoroutineScope.launch {
            statisticsManager.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.LOGOUT,
                FusEnums.UIGenerator.MOUSE
            )

            // The id is taken from the view state, so while troubleshooting, logging in or logged
            // out nothing is logged out, though the statistic above was already recorded.
            val account = state.value.jetBrainsAccount as? SettingsViewState.JetBrainsAccount.LoggedIn ?: return@launch
            jetBrainsAccountProvider.logout(account.id)
        }
    }

    override fun cancelLogin() {
        jetBrainsAccountProvider.cancelLogin()
        // Set after the provider cancels, which keeps automatic login events from the filter
        // above until the next login().
        loginCancelledState = true
    }
}
