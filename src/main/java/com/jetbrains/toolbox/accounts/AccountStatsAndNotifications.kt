/*
 * Collects the account manager's auth events for the life of the given coroutine scope and turns
 * each event into feedback for the user: log lines, a shown window, snackbars or notifications.
 * Login events also add to a usage-statistics counter. Collection starts in the constructor, so
 * creating the object is enough to begin listening. Events are handled one after another in the
 * order they arrive, and the class holds no state of its own.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

internal class AccountStatsAndNotifications(
    accountManager: AccountManager,
    statisticsManager: StatisticsManager,
    notifications: Notifications,
    snackbarManager: SnackbarManager,
    urlHandler: UrlHandler,
    i18n: I18n,
    windowManager: WindowManager,
    coroutineScope: CoroutineScope,
) {
    init {
        coroutineScope.launch {
            // The provider is mapped to a statistics enum once per event. Any provider other than
            // the two known kinds maps to null, and a null skips the login counter further down.
            accountManager.authEvent.collect { authEvent ->
                val toolboxAccount = when (authEvent.provider) {
                    is JetBrainsAccountProvider -> FusEnums.Account.JBA
                    is ToolboxEnterpriseAccountProvider -> FusEnums.Account.TBE
                    else -> null
                }

                when (authEvent) {
                    is AuthEvent.LoggedIn -> {
                        Logger.info("Successfully logged in to ${authEvent.provider.displayName} / ${authEvent.account.id}")

                        // The event's config chooses what the user sees after login; NONE shows no
                        // UI at all, while the log line and counter still run.
                        when (authEvent.config.landingAction) {
                            AuthLandingAction.NONE -> {}
                            AuthLandingAction.SHOW_WINDOW -> windowManager.showWindow()
                            AuthLandingAction.SHOW_SNACKBAR -> {
                                val info = snackbarManager.inAppNotification(
                                    message = i18n.tr(
                                        text = "Successfully logged in to {{account}}",
                                        "account" to authEvent.provider.displayName
                                    )
                                )
                                snackbarManager.showSnackbar(info)
                            }
                        }

                        // For example, a manual login to an enterprise provider logs the login
                        // counter with TBE and TOKEN; a non-manual one logs it with TBE and URL.
                        if (toolboxAccount != null) {
                            statisticsManager.logger.log(
                                Fus.Counters.Account.login,
                                toolboxAccount,
                                if (authEvent.config.manual) FusEnums.LoginMethod.TOKEN else FusEnums.LoginMethod.URL
                            )
                        }
                    }

                    is AuthEvent.LoggedOut -> {
                        Logger.info("Logged out from ${authEvent.provider.displayName} / ${authEvent.account.id}")
                        notifications.showInfoMessage(
                            i18n.tr(
                                text = "Successfully logged out from {{account}}",
                                "account" to authEvent.provider.displayName
                            )
                        )
                    }

                    is AuthEvent.Rejected -> {
                        // No rejection detail is passed to the user here; the message sends them
                        // to the logs instead.
                        notifications.showErrorMessage(i18n.tr("The authorization request was rejected, see logs for more details"))
                    }

                    is AuthEvent.MalformedToken -> {
                        notifications.showErrorMessage(i18n.tr("Malformed IDE authorization token"))
                    }

                    is AuthEvent.ExtraAccountsRemoved -> {
                        val info = snackbarManager.accountsRemoved(email = authEvent.activeAccount.email)
                        val result = snackbarManager.showSnackbar(info)
                        // Only the secondary action opens the help page; any other snackbar result
                        // ends the handling of this event.
                        if (result == SnackbarResult.SecondaryAction) {
                            urlHandler.openUrl(i18n.tr("https://sales.jetbrains.com/hc/en-gb/articles/7654171906706"))
                        }
                    }
                }
            }
        }
    }
}
