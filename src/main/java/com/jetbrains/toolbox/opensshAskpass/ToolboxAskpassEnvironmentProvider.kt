/*
 * Builds the environment variables that carry the socket's path and key separator to the askpass
 * executable.
 */
package com.jetbrains.toolbox.opensshAskpass

object ToolboxAskpassEnvironmentProvider {
    fun getEnvironment(
        askpassSocketImpl: AskpassSocketImpl
    ): Map<String, String> {
        return mutableMapOf(
            "TB_ASKPASS_SOCKET_PATH" to askpassSocketImpl.socketPath.toString(),
            "TB_ASKPASS_CONNECTION_KEY_SEPARATOR" to askpassSocketImpl.separator,
        )
    }
}
