/*
 * Configures a remote Toolbox instance by running every registered provider concurrently against
 * the same RPC client and environment.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.gateway.DevEnvironment

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient

class RemoteToolboxConfigurationManager(
    private val configurationProviders: List<RemoteToolboxConfigurationProvider>
) {
    /**
     * Returns only after every launched provider finishes, because coroutineScope waits for its
     * children; one provider's failure cancels the rest and is rethrown.
     */
    suspend fun configure(
        rpc: RpcClient,
        devEnvironment: DevEnvironment
    ) = coroutineScope {
        // Providers start in list order, but nothing orders their completion.
        configurationProviders.forEach { provider ->
            launch {
                provider.configure(rpc, devEnvironment)
            }
        }
    }
}
