/*
 * Exposes a kRPC transport and a call that starts it.
 */
package com.jetbrains.toolbox.rpc

import kotlinx.rpc.krpc.KrpcTransport

interface RemoteToolboxStreamTransport {

    val krpcTransport: KrpcTransport

    fun startTransport()
}
