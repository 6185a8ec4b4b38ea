/*
 * Enum returned by ControlService.getServerDisconnectReason; @Serializable lets it cross the RPC
 * boundary.
 */
package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.serialization.Serializable

@Serializable
enum class ServerDisconnectReason {
    OTHER_CLIENT_REQUEST,
    SERVER_EXIT
}
