/*
 * Defines the contract each configuration step implements so the manager can run it concurrently.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.gateway.DevEnvironment

import kotlinx.rpc.RpcClient

interface RemoteToolboxConfigurationProvider {
    /**
     * Configures a remote Toolbox instance.
     */
    suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment)
}
