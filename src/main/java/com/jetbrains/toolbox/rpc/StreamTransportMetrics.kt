@file:JvmName("RemoteToolboxClientImplKt")

package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.rpc.metrics.MeteredTransport
import kotlinx.rpc.krpc.KrpcTransport

// Wraps the transport in a metrics-collecting one when metrics logging is enabled.
internal fun RemoteToolboxStreamTransport.getTransport(logMetrics: Boolean): KrpcTransport {
    val krpcTransport = this.krpcTransport
    // Both branches use the same underlying transport; metering only wraps it.
    return if (logMetrics) {
        MeteredTransport(krpcTransport)
    } else {
        krpcTransport
    }
}
