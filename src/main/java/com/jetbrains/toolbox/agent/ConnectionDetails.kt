package com.jetbrains.toolbox.agent

import kotlinx.serialization.Serializable

/**
 * Connection details: where to listen on and the authentication token for the connection
 */
@Serializable
data class ConnectionDetails(
    val listenOn: ListenOn,
    val authToken: String?
)
