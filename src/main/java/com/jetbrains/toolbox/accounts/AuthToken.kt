/*
 * Holds an authorization header, optional ID and access tokens and an optional expiry, serialized
 * with the expiry as an ISO-8601 instant. A secondary constructor copies these from a
 * SecureAccountToken, and equality and hashing compare all four fields.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
public class AuthToken(
    public val header: String,
    private val idToken: String?,
    public val accessToken: String?,
    @Serializable(with = InstantIso8601Serializer::class) public val expiresAt: Instant?
) {

    public constructor(token: SecureAccountToken) : this(
        token.authorizationHeader,
        token.idToken,
        token.accessToken,
        token.expiresAt
    )

    /**
     * Present tokens print as <redacted> and absent ones as null, so the output shows only which
     * tokens exist, along with the expiry.
     */
    override fun toString() = "AuthToken(header=<redacted>, idToken=${idToken?.let { "<redacted>" }}, accessToken=${accessToken?.let { "<redacted>" }}, expiresAt=$expiresAt)"

    /**
     * Folds the fields with multiplier 31, with null counting as 0, over the same fields equals
     * compares.
     */
    override fun hashCode(): Int {
        var result = header.hashCode()
        result = result * 31 + (idToken?.hashCode() ?: 0)
        result = result * 31 + (accessToken?.hashCode() ?: 0)
        result = result * 31 + (expiresAt?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthToken) return false
        if (header != other.header) return false
        if (idToken != other.idToken) return false
        if (accessToken != other.accessToken) return false
        if (expiresAt != other.expiresAt) return false
        return true
    }
}
