package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * expired is true only when refreshExpiresIn is exactly zero; an unknown (null) expiry counts as
 * not expired.
 */
@Serializable
sealed class Account {
    abstract val id: String

    /**
     * Returns the duration until the refresh token expires, or null if unknown.
     */
    abstract val refreshExpiresIn: Duration?

    /** When the tokens were last refreshed, or null if unknown. */
    abstract val lastRefreshedAt: Instant?

    abstract val fullName: String

    /**
     * Whether the refresh token has expired.
     */
    val expired: Boolean
        get() = refreshExpiresIn?.let { it == Duration.ZERO } ?: false
}
