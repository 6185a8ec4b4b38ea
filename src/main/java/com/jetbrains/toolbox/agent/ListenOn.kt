/*
 * Models a listening endpoint as one of three serializable variants (TCP, UDP or Unix domain
 * socket), each rendering a scheme-prefixed address; the SerialName values tag which variant
 * serialized data holds.
 */
package com.jetbrains.toolbox.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ListenOn {
    abstract val presentableAddress: String

    @Serializable
    @SerialName("tcp")
    data class Tcp(val address: String, val port: Int) : ListenOn() {
        override val presentableAddress: String
            get() = "tcp://$address:$port"
    }

    @Serializable
    @SerialName("udp")
    data class Udp(private val address: String, private val port: Int) : ListenOn() {
        override val presentableAddress: String
            get() = "udp://$address:$port"
    }

    @Serializable
    @SerialName("uds")
    data class Uds(private val path: String) : ListenOn() {
        override val presentableAddress: String
            get() = "uds://$path"
    }
}
