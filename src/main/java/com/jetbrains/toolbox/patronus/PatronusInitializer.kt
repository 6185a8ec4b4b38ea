/*
 * Keeps the stored Patronus auth state in step with the Space account and refreshes the robot list
 * from it. The first coroutine watches Space accounts and fetches the matching account's auth with
 * a five-second limit. It then writes Authorized or NoAuth into PatronusStateEntity. The second
 * coroutine queries that state and calls updateRobotList every two minutes while the state is
 * Authorized.
 */
package com.jetbrains.toolbox.patronus

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.patronus.entity.PatronusStateEntity
import fleet.kernel.change
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.query
import kotlinx.coroutines.CancellationException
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
                // A timeout, a missing account or a missing id all yield null here, which becomes
                // NoAuth below.
                val authData = withTimeoutOrNull(5_000) {
                    patronusAccount?.id?.let { accountId ->
                        space.getAuth(accountId)
                    }
                }

                // A missing token gives NoAuth, as a missing account does.
                val token = authData?.accessToken
                val authState = if (token != null) {
                    PatronusAuthState.Authorized(token)
                } else {
                    PatronusAuthState.NoAuth
                }

                // Each new state the query emits cancels the running refresh loop below.
                change { PatronusStateEntity.setAuthState(authState = authState) }
            }
        }

        scope.launch {
            val authState = query { PatronusStateEntity.singleOrNull()?.authState }
            authState.collectLatest { state ->
                // Refresh the robot list periodically while authorized
                while (state is PatronusAuthState.Authorized) {
                    try {
                        patronusUpdater.updateRobotList()
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that collectLatest can stop this loop when
                        // the state changes.
                        throw e
                    } catch (e: Exception) {
                        // A failed refresh is retried on the next round.
                    }
                    // A state change can also cancel the loop while it waits here.
                    delay(2.minutes)
                }
            }
        }
    }
}
