/*
 * Holds a JetBrains account's OAuth tokens in a serializable form, with snake_case JSON keys and
 * the expiry stored as epoch seconds. It is built from an OAuth2Token, refreshed from a newer one
 * through updateFrom, and supplies a bearer authorization header.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JetBrainsAccountSecureToken(
  @SerialName("access_token")
  override val accessToken: String,
  @SerialName("id_token")
  override val idToken: String,
  @SerialName("refresh_token")
  override val refreshToken: String,
  @SerialName("scope")
  private val scope: String,
  @SerialName("token_type")
  val tokenType: String,
  @SerialName("expires_at")
  @Serializable(with = InstantAsEpochSecondsSerializer::class)
  override val expiresAt: Instant?,
  @SerialName("request_id")
  override val requestId: String? = null,
) : SecureAccountToken() {

    /**
     * Throws NullPointerException if any field of the OAuth2Token other than expiresAt is null.
     */
    constructor(oAuth2Token: OAuth2Token, requestId: String? = null) : this(
        oAuth2Token.accessToken!!,
        oAuth2Token.idToken!!,
        oAuth2Token.refreshToken!!,
        oAuth2Token.scope!!,
        oAuth2Token.tokenType!!,
        oAuth2Token.expiresAt,
        requestId
    )

    /**
     * The header carries the ID token, not the access token.
     */
    override val authorizationHeader: String
        get() = "Bearer $idToken"

    /**
     * Returns a new copy and leaves this one unchanged. A null field in the incoming token keeps
     * the current value, but expiresAt and requestId are always replaced, so null there clears
     * them.
     */
    fun updateFrom(token: OAuth2Token, requestId: String?) = copy(
        accessToken = token.accessToken ?: this.accessToken,
        idToken = token.idToken ?: this.idToken,
        refreshToken = token.refreshToken ?: this.refreshToken,
        scope = token.scope ?: this.scope,
        tokenType = token.tokenType ?: this.tokenType,
        expiresAt = token.expiresAt,
        requestId = requestId
    )
}
