/*
 * Holds an address string and a port, both private and without accessors.
 */
package com.jetbrains.toolbox.network.httpServer

class ServerAddress(private val address: String, private val port: Int)
