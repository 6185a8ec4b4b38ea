package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Account identified by a [licenseId] on top of a [JetBrainsAccount], from which the remaining data defaults.
 *
 * @see Account
 */
@Serializable
@SerialName("jba-ai-account")
public data class JBAIAccount(
    private val jba: JetBrainsAccount, // "backing" account
    private val licenseId: String
) : Account() {
    /**
     * Joins the backing id and licenseId with a hyphen, e.g. "a1" and "L7" give "a1-L7".
     */
    override val id: String = "${jba.id}-$licenseId"
    override val fullName: String = jba.fullName
    /**
     * Read once from jba at construction and stored as epoch seconds.
     */
    @Serializable(InstantAsEpochSecondsSerializer::class) override val lastRefreshedAt: Instant? = jba.lastRefreshedAt
    @Serializable(DurationAsWholeSecondsSerializer::class) override val refreshExpiresIn: Duration? = jba.refreshExpiresIn
}
