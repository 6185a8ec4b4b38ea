package com.jetbrains.toolbox.opensshAskpass

/**
 * Answers one prompt that the askpass helper sent for an ssh session; null leaves it unanswered.
 */
interface AskpassHandler {
    suspend fun handleAskpass(sessionId: String, prompt: String): String?
}
