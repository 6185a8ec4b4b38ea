/*
 * Makes sure a JetBrains account is signed in before returning. If the account provider already
 * has an active account it returns true at once. Otherwise it opens the login URL the provider
 * gives back, then suspends until the active account flow yields a non-null account or ten minutes
 * pass, whichever comes first.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.integration.UrlHandler
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class EducationalJBALoginManager(
    private val jetBrainsAccountProvider: JetBrainsAccountProvider,
    private val urlHandler: UrlHandler,
) {
    suspend fun initiateJBALoginAndWait(): Boolean {
        val currentAccount = jetBrainsAccountProvider.activeAccount.value
        if (currentAccount != null) {
            Logger.debug("Already logged in as ${currentAccount.fullName}")
            return true
        }

        // Login has to be started and the URL opened before the wait below, or no account would
        // arrive and the wait would only end at the timeout.
        val initiateLogin = jetBrainsAccountProvider.initiateLogin()
        urlHandler.openUrl(initiateLogin)
        Logger.debug("Initiate JetBrains account login")

        // withTimeoutOrNull gives null once MAX_WAIT_DURATION runs out, so a login that is never
        // completed makes the method return false.
        val account = withTimeoutOrNull(MAX_WAIT_DURATION) {
            jetBrainsAccountProvider.activeAccount.firstNotNull()
        }

        if (account != null) {
            Logger.debug("Logged in as ${account.fullName}")
        } else {
            Logger.debug("Not logged in during $MAX_WAIT_DURATION")
        }
        return account != null
    }

    companion object {
        private val MAX_WAIT_DURATION = 10.toDuration(DurationUnit.MINUTES)
    }
}
