package com.jetbrains.toolbox.entry

import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.client.InitializedKrpcClient

/**
 * Frontend rpc client
 *
 * @param config KRPC client config
 * @param transport KRPC transport
 */
class FrontendRpcClient(config: KrpcConfig.Client, transport: KrpcTransport) :
    InitializedKrpcClient(config, transport)
