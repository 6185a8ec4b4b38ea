/*
 * Pairs a freshness level with an expiry instant; isFresh compares that instant with the system
 * clock, and canBeUpgradedTo also compares day counts.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FreshnessPeriod(val freshness: Freshness, val until: Instant) {
    fun isFresh(): Boolean =
        when (freshness) {
            // Installed is never fresh, whatever the instant.
            Freshness.Installed -> false
            else -> until > Clock.System.now()
        }

    fun canBeUpgradedTo(targetFreshness: Freshness): Boolean =
        when {
            isFresh() -> {
                // Upgrading only shortens the period, e.g. Revealed (30) to Explored (14) is true.
                freshness.days.days > targetFreshness.days.days
            }

            else -> false
        }

    companion object
}
