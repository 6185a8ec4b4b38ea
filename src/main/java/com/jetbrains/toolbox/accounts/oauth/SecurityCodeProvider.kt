/*
 * Generates a random OAuth state value and a PKCE code verifier and challenge, keeping the latest
 * of each, which can be changed only through these methods.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.common.security.sha256
import org.tinylog.kotlin.Logger
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class SecurityCodeProvider(
    codeVerifier: String = "",
    state: String = ""
) {
    var codeVerifier: String = codeVerifier
        private set

    var state: String = state
        private set

    fun newState() {
        Logger.debug("New OAuth state")
        state = generateState()
    }

    fun newCodeChallenge(): String {
        codeVerifier = generateCodeVerifier()
        // Replaces codeVerifier, so read it after this call. The challenge is unpadded base64url
        // SHA-256: 32 digest bytes give 43 characters.
        return Base64
            .getUrlEncoder()
            .encodeToString(sha256(codeVerifier.toByteArray()))
            .trimEnd('=')
    }

    private fun generateState(): String {
        return UUID.randomUUID().toString()
    }

    private fun generateCodeVerifier(): String {
        val bytes = ByteArray(64)
        SecureRandom().nextBytes(bytes)
        // 64 random bytes encode to 86 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
