/*
 * Parses a token endpoint reply into OAuth2Token, then checks the stored token's authorization
 * header, its expiry and that updateFrom takes a new refresh token.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

class OAuthTokenResponseTest {
    @Test
    fun `token endpoint reply becomes a stored token with its header and expiry`() {
        val reply = """{"access_token":"abc","refresh_token":"r1","token_type":"Bearer","scope":"openid","expires_in":3600,"extra":1}"""
        // ignoreUnknownKeys lets the reply's "extra" field through without failing the decode.
        val parsed = Json { ignoreUnknownKeys = true }.decodeFromString(OAuth2Token.serializer(), reply)
        assertEquals(1.hours, parsed.expiresIn)
        val sentAt = Instant.parse("2026-01-01T10:00:00Z")
        // expiresAt is the send time plus expires_in: 3600 seconds after 10:00 UTC gives the 11:00
        // UTC expiry checked below.
        val token = OAuthSecureToken(parsed.copy(expiresAt = sentAt + parsed.expiresIn!!))
        assertEquals("Bearer abc", token.authorizationHeader)
        assertEquals(Instant.parse("2026-01-01T11:00:00Z"), AuthToken(token).expiresAt)
        assertEquals("r2", token.updateFrom(OAuth2Token(refreshToken = "r2")).refreshToken)
    }
}
