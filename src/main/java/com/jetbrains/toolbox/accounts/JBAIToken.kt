/*
 * Holds one serializable token string and its expiry, and reuses that string for the header,
 * access and refresh values.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
class JBAIToken(
    private val token: String,
    override val expiresAt: Instant,
) : SecureAccountToken() {
    /**
     * Used unchanged, with no scheme prefix added.
     */
    override val authorizationHeader: String = token
    override val accessToken: String = token
    override val idToken: String? = null
    override val refreshToken: String = token
    val tokenType: String = ""
}
