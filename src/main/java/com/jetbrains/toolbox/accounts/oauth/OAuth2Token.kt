package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A token endpoint reply (RFC 6749 section 5.1); [expiresAt] is set by the receiver from [expiresIn].
 */
@Serializable
data class OAuth2Token(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("token_type") val tokenType: String? = null,
    val scope: String? = null,
    @SerialName("expires_in") @Serializable(DurationAsWholeSecondsSerializer::class) val expiresIn: Duration? = null,
    @SerialName("refresh_expires_in") @Serializable(DurationAsWholeSecondsSerializer::class) val refreshExpiresIn: Duration? = null,
    @Transient val expiresAt: Instant? = null,
)
