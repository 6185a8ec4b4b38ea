/*
 * Adapts a plugin API account into a serializable Account, storing refresh timing as whole seconds
 * while id and fullName read through to the wrapped account.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * The serial name acts as the type discriminator when this is serialized as an Account.
 */
@Serializable
@SerialName("plugin-account-wrapper")
data class PluginAccountWrapper<JavaPluginAccount : com.jetbrains.toolbox.api.core.auth.Account>(
    @Serializable(with = InstantAsEpochSecondsSerializer::class)
    override val lastRefreshedAt: Instant?,
    @Serializable(with = DurationAsWholeSecondsSerializer::class)
    override val refreshExpiresIn: Duration?,
    val javaPluginAccount: JavaPluginAccount,
) : Account() {
    /**
     * Getters without backing fields are left out of serialization and re-read the wrapped account
     * on each access.
     */
    override val id: String
        get() = javaPluginAccount.id

    override val fullName: String
        get() = javaPluginAccount.fullName
}
