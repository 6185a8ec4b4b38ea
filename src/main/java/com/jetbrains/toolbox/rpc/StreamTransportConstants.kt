/*
 * Holds the payload size and the line prefixes for RPC stream messages, including the last-message
 * marker.
 */
@file:JvmName("RemoteToolboxStreamTransportImplKt")

package com.jetbrains.toolbox.rpc

private const val PAYLOAD_SIZE = 32768

private const val RPC_PREFIX = "RPC "

private const val RPC_LAST_MESSAGE_PREFIX = "RPC _END "
