package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId

/**
 * Answers ssh's question whether to trust a host key it doesn't know yet.
 */
sealed class FingerprintPromptHandler : PromptHandler {
    /**
     * Asks the user, showing the host and the key fingerprint that ssh printed; answers "yes" or "no".
     */
    class Ask(private val userInput: FingerprintUserInput) : FingerprintPromptHandler() {
        override suspend fun onData(str: String, id: DevEnvironmentId): String? {
            if (!CONFIRMATION_REGEX.containsMatchIn(str)) return null
            val host = HOST_REGEX.find(str)?.groupValues?.get(1)
            val fingerprint = FINGERPRINT_REGEX.find(str)?.groupValues?.get(1)
            return if (userInput.ask(str, host, fingerprint)) "yes" else "no"
        }
    }

    companion object {
        private val CONFIRMATION_REGEX = "continue connecting \\(yes/no".toRegex()
        private val HOST_REGEX = "authenticity of host '([^' ]+)".toRegex()
        private val FINGERPRINT_REGEX = "key fingerprint is (\\S+?)\\.?(\\s|$)".toRegex()
    }
}
