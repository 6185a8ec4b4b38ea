/*
 * Builds a RawInterfaces for a given dev environment from an RPC client, a tunnel connector and an
 * SSH coroutine scope that the caller supplies.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import kotlinx.coroutines.CoroutineScope

interface RawInterfacesFactory {
    fun createRawInterfaces(
        currentDevEnvironment: DevEnvironment,
        rpcClient: ToolboxKrpcClient,
        connector: HostTunnelConnector,
        sshScope: CoroutineScope
    ): RawInterfaces
}
