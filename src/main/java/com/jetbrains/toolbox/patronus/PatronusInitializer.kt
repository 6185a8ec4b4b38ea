package com.jetbrains.toolbox.patronus

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.patronus.entity.PatronusStateEntity
import fleet.kernel.change
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.minutes

/**
 * Cares about setting up the patronus information based on the authentication data of the user
 */
@Suppress("unused")
class PatronusInitializer(scope: CoroutineScope, accountManager: AccountManager, patronusUpdater: PatronusUpdater) {

    init {
        scope.launch {
            val space = accountManager.space
            space.accounts.collect { accounts ->
                val patronusAccount = accounts.firstOrNull { it.instanceUrl == PatronusConsts.SPACE_URL }
                // Times out after 5,000 ms. A timeout yields null, as a missing account does, and
                // so gives NoAuth.
                val authData = withTimeoutOrNull(5_000) {
                    patronusAccount?.id?.let { accountId ->
                        space.getAuth(accountId)
                    }
                }

                val authState = if (authData != null) {
                    // A missing token throws here and ends this collection, so later account
                    // changes are no longer applied.
                    val token = authData.accessToken ?: error("No access token")
                    PatronusAuthState.Authorized(token)
                } else {
                    PatronusAuthState.NoAuth
                }

                change { PatronusStateEntity.setAuthState(authState = authState) }
            }
        }

        scope.launch {
            val authState = query { PatronusStateEntity.singleOrNull()?.authState }
            // collectLatest cancels the running loop when authState changes. The captured state
            // never changes, so only that cancellation ends polling.
            authState.collectLatest { state ->
                // Refresh the robot list periodically while authorized
                while (state is PatronusAuthState.Authorized) {
                    patronusUpdater.updateRobotList()
                    delay(2.minutes)
                }
            }
        }
    }
}
