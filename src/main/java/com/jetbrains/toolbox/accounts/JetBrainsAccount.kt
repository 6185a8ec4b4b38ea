/*
 * Holds a serializable account record with a primary email and linked emails, and stores refresh
 * time and expiry as whole seconds. On first access it lazily builds one combined email list,
 * which the internal-account check then uses.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import kotlin.time.Duration

/**
 * When decoding, the key firstName is also accepted for fullName, and absent optional fields take
 * their defaults.
 */
@Serializable
@SerialName("jetbrains-account")
data class JetBrainsAccount(
    override val id: String,
    @JsonNames("firstName") override val fullName: String,
    private val jbaLogin: String,
    override val email: String,
    val linkedEmails: List<String> = emptyList(),
    private val userpicUrl: String? = null,
    @Serializable(with = InstantAsEpochSecondsSerializer::class)
    override val lastRefreshedAt: Instant? = null,
    @Serializable(with = DurationAsWholeSecondsSerializer::class)
    override val refreshExpiresIn: Duration? = null,
) : Account(), AccountWithEmail {

    /**
     * Puts the primary email first, then the linked ones in order, keeping duplicates.
     */
    val allEmails by lazy {
        buildList<String> {
            add(email)
            addAll(linkedEmails)
        }
    }

    /**
     * Returns true if any combined email ends with the fixed domain suffix.
     */
    override fun isInternal(): Boolean = allEmails.any { it.endsWith("@vendor.example") }
}
