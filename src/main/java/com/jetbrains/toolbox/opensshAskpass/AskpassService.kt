package com.jetbrains.toolbox.opensshAskpass

/**
 * A running askpass socket: the helper executable to give ssh and the environment that points it at the socket.
 */
interface AskpassService {
    val askpassExecutablePath: String
    val environment: Map<String, String>
}
