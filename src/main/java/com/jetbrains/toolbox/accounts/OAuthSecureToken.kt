/*
 * Keeps an OAuth account token as a serializable value, with snake_case JSON keys and the expiry
 * stored as epoch seconds. The secondary constructor builds it from an OAuth2Token, and updateFrom
 * merges a later token response into a copy, keeping old values wherever the response has nulls.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OAuthSecureToken(
    @SerialName("access_token") override val accessToken: String,
    @SerialName("refresh_token") override val refreshToken: String,
    private val scope: String?,
    @SerialName("token_type") val tokenType: String,
    @SerialName("expires_at")
    @Serializable(InstantAsEpochSecondsSerializer::class)
    override val expiresAt: Instant?
) : SecureAccountToken() {

    override val idToken: String? = null

    /**
     * Throws IllegalArgumentException if access token, refresh token or token type is null; scope
     * and expiry may be null.
     */
    constructor(oAuth2Token: OAuth2Token) : this(
        oAuth2Token.accessToken
            ?: throw IllegalArgumentException(
                "accessToken is missing but required by https://www.rfc-editor.org/rfc/rfc6749.html#section-5.1",
            ),
        oAuth2Token.refreshToken
            ?: throw IllegalArgumentException(
                "refreshToken is missing but needed",
            ),
        oAuth2Token.scope,
        oAuth2Token.tokenType
            ?: throw IllegalArgumentException(
                "tokenType is missing but required by https://www.rfc-editor.org/rfc/rfc6749.html#section-5.1",
            ),
        oAuth2Token.expiresAt,
    )

    /**
     * An empty token type gives the bare access token; type "Bearer" with token "abc" gives
     * "Bearer abc".
     */
    override val authorizationHeader: String
        get() = if (tokenType.isEmpty()) accessToken else "$tokenType $accessToken"

    /**
     * expiresAt is always taken from the new token, so a response without an expiry clears the old
     * one.
     */
    fun updateFrom(token: OAuth2Token): OAuthSecureToken = copy(
        accessToken = token.accessToken ?: accessToken,
        refreshToken = token.refreshToken ?: refreshToken,
        scope = token.scope ?: scope,
        tokenType = token.tokenType ?: tokenType,
        expiresAt = token.expiresAt
    )
}
