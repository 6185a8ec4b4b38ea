/*
 * Sends JetBrains account credentials to a remote Toolbox instance over RPC. configure runs two
 * collectors in one coroutine scope. One answers the remote side's refresh requests through the
 * local account provider. The other turns each active, unexpired account into an auth header and
 * sends it, so configure returns only once both finish.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.remote.JBAccountData
import com.jetbrains.toolbox.gateway.remote.JBAuthenticationService
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService
import org.tinylog.kotlin.Logger

class JBAccountConfigurationProvider(
    private val jbAccountProvider: JetBrainsAccountProvider
) : RemoteToolboxConfigurationProvider {
    override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) {
        // Cancelling configure cancels both collectors with it.
        coroutineScope {
            val jbAuth = rpc.withService<JBAuthenticationService>()

            // Refresh the token whenever the remote side asks for it
            launch {
                jbAuth.tokenRefreshRequests()
                    .collectLatest { accountId ->
                        jbAccountProvider.getAuth(accountId, true)
                    }
            }

            jbAccountProvider.activeAccount
                .filterNotNull()
                .filter { account -> !account.expired }
                .mapLatest { account ->
                    try {
                        val authHeader = jbAccountProvider.getAuth(account.id)
                        JBAccountData(account, authHeader)
                    } catch (e: Exception) {
                        // catch (Exception) also catches cancellation; this rethrows it when
                        // mapLatest drops this account for a newer one, rather than logging it.
                        currentCoroutineContext().ensureActive()
                        Logger.warn(e, "Couldn't send JB account credentials to Remote Toolbox instance due to exception")
                        // Null skips this account without ending the flow.
                        null
                    }
                }
                .filterNotNull()
                .collectLatest { credentials ->
                    jbAuth.handleCredentials(credentials)
                }
        }
    }
}
