/*
 * Each askpass call first reports the request for its session and then waits for the user's
 * answer. If the session is in an unexpected state, the call gives null instead of throwing.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.opensshAskpass.AskpassHandler
import org.tinylog.kotlin.Logger

/**
 * Hands askpass prompts to the authentication session of the ssh run that asked.
 */
class GatewayAskpassHandler(private val authenticationManager: SshAuthenticationManager) : AskpassHandler {
    override suspend fun handleAskpass(sessionId: String, prompt: String): String? = try {
        authenticationManager.reportAskpassRequest(sessionId)
        authenticationManager.requestInput(sessionId, prompt)
    } catch (e: IllegalStateException) {
        // Only IllegalStateException is turned into null here; any other exception reaches the
        // caller.
        Logger.warn(e) { "Askpass prompt for session $sessionId not answered" }
        null
    }
}
