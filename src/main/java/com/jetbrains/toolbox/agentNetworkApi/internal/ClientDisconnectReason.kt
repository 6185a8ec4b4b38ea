package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.serialization.Serializable

/**
 * Reason why a client disconnected.
 */
@Serializable
public enum class ClientDisconnectReason {
    /** The client exited. */
    CLIENT_EXIT,

    /** The client disconnected. */
    CLIENT_DISCONNECT,
}
