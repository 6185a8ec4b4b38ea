/*
 * Stores an account's OAuth2 token set in serializable form, with expiry written as epoch seconds.
 * It is built from an OAuth2Token response, and later responses are merged into it through
 * updateFrom.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class PluginSecureToken(
    override val accessToken: String,
    override val refreshToken: String,
    @Serializable(InstantAsEpochSecondsSerializer::class)
    override val expiresAt: Instant?,
    val tokenType: String,
    override val idToken: String? = null,
    private val scope: String? = null,
    private val refreshExpiresInSeconds: Long? = null,
) : SecureAccountToken() {
    /**
     * An empty tokenType gives the bare access token; for example, tokenType "Bearer" with
     * accessToken "abc" gives "Bearer abc".
     */
    override val authorizationHeader: String
        get() = if (tokenType.isEmpty()) accessToken else "$tokenType $accessToken"
    /**
     * Throws IllegalArgumentException when the access token, refresh token or token type is
     * absent; the refresh lifetime is truncated to whole seconds.
     */
    constructor(oAuth2Token: OAuth2Token) : this(
        oAuth2Token.accessToken ?: throw IllegalArgumentException("accessToken is missing but required by https://www.rfc-editor.org/rfc/rfc6749.html#section-5.1"),
        oAuth2Token.refreshToken ?: throw IllegalArgumentException("refreshToken is missing but needed"),
        oAuth2Token.expiresAt,
        oAuth2Token.tokenType ?: throw IllegalArgumentException("tokenType is missing but required by https://www.rfc-editor.org/rfc/rfc6749.html#section-5.1"),
        oAuth2Token.idToken,
        oAuth2Token.scope,
        oAuth2Token.refreshExpiresIn?.inWholeSeconds,
    )
    /**
     * Absent fields keep their current values, except expiresAt and refreshExpiresInSeconds, which
     * are always replaced, so a null there clears them.
     */
    fun updateFrom(token: OAuth2Token): PluginSecureToken = copy(
        accessToken = token.accessToken ?: accessToken,
        refreshToken = token.refreshToken ?: refreshToken,
        tokenType = token.tokenType ?: tokenType,
        expiresAt = token.expiresAt,
        idToken = token.idToken ?: idToken,
        scope = token.scope ?: scope,
        refreshExpiresInSeconds = token.refreshExpiresIn?.inWholeSeconds,
    )
}
