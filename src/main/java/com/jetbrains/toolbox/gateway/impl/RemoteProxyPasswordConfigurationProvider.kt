/*
 * Sends a dev environment's proxy password to the remote settings service while an RPC connection
 * is configured. configure gets the SettingsService stub from the client, builds a password store
 * from the keychain keyed by the environment id, and forwards that store's proxyPassword.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStoreImpl
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService

internal class RemoteProxyPasswordConfigurationProvider(private val keychain: Keychain): RemoteToolboxConfigurationProvider {

    override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) {
        val settingsService = rpc.withService<SettingsService>()
        RemoteProxyPasswordStoreImpl(keychain, devEnvironment.id).also { store ->
            settingsService.setProxyPassword(store.proxyPassword)
        }
    }
}
