/*
 * Refreshes account tokens shortly before they expire by tracking each account's expiration time
 * in a shared concurrent map. Construction launches three coroutines in the given scope that all
 * read or write this map. One records or clears expirations from the auth manager's refresh
 * events, and another polls every two minutes and refreshes the entries that are close to expiry.
 * The third drops entries on logout, and the polling loop runs until the scope is cancelled.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.logPrefixContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterIsInstance
import org.tinylog.kotlin.Logger

class TokenRefreshScheduler<A : Account, SAT : SecureAccountToken>(
    accountProvider: AccountProvider<A>,
    authManager: AuthManager<A, SAT>,
    clock : Clock,
    coroutineScope: CoroutineScope,
) {

    private val EXPIRATION_CHECK_INTERVAL = 2.minutes

    private val REFRESH_BEFORE_EXPIRATION = 10.minutes

    /**
     * Keyed by account id and written by all three coroutines, which is why it is a concurrent
     * map.
     */
    private val accountIdToExpiresAt = ConcurrentHashMap<String, Instant>()

    init {
        coroutineScope.launch {
            authManager.refreshFlow.collect { event ->
                val expiresAt = event.expiresAt
                // Without an explicit account id, fall back to the only known account
                val accountId = event.accountId ?: accountProvider.accounts.value.singleOrNull()?.id

                // When there are zero or several accounts, singleOrNull yields null and the event
                // is dropped; an event without an expiration stops polling for that account.
                if (expiresAt != null) {
                    if (accountId != null) {
                        Logger.trace("Storing new expiration time $expiresAt for account $accountId")
                        accountIdToExpiresAt[accountId] = expiresAt
                    }
                } else if (accountId != null) {
                    accountIdToExpiresAt.remove(accountId)
                }
            }
        }

        coroutineScope.launch(logPrefixContext("Token refresh") + CoroutineName("Token refresh")) {
            while (true) {
                delay(EXPIRATION_CHECK_INTERVAL)

                try {
                    // Tokens expiring within REFRESH_BEFORE_EXPIRATION are refreshed ahead of time
                    val expiringAccounts = accountIdToExpiresAt.filterValues { expiresAt ->
                        expiresAt < clock.now().plus(REFRESH_BEFORE_EXPIRATION)
                    }
                    // filterValues builds a copy, so removing entries inside this loop is safe;
                    // e.g. at 12:00 a token expiring at 12:08 is before 12:10 and gets refreshed.
                    for ((accountId, _) in expiringAccounts) {
                        val account = accountProvider.getAccount(accountId)

                        if (account != null && !account.expired) {
                            Logger.info("Refreshing token for account ${account.id} before it expires")
                            // The stored expiration stays unchanged here and is replaced only when
                            // a later refresh event arrives.
                            authManager.refreshAndGet(account)
                        } else {
                            Logger.trace("Skipping refresh and removing token as account $accountId is missing or expired")
                            accountIdToExpiresAt.remove(accountId)
                            authManager.remove(accountId)
                        }
                    }
                } catch (e: Exception) {
                    // This rethrows if the scope was cancelled, so cancellation ends the loop
                    // instead of being logged; other errors wait for the next check.
                    currentCoroutineContext().ensureActive()
                    Logger.error(e, "Failed to check and refresh expiring tokens")
                }
            }
        }

        coroutineScope.launch {
            // Logging out removes the entry so the poller no longer refreshes that account.
            accountProvider.authEvent
                .filterIsInstance<AuthEvent.LoggedOut>()
                .collect { event ->
                    accountIdToExpiresAt.remove(event.account.id)
                }
        }
    }
}
