/*
 * Exposes the bound address and port of a local HTTP server.
 */
package com.jetbrains.toolbox.network.httpServer

import java.net.InetAddress

interface BuiltInServer {
    val address: InetAddress
    val port: Int
}
