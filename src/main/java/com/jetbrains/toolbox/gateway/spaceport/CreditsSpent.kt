/*
 * Serializable record of credits spent, with a Datetime for the totals; an absent spendingRate
 * decodes as null through its default.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class CreditsSpent (
    val totalCredits: Double,
    val totalDurationSeconds: Int,
    val totalCalculatedAt: Datetime,
    val spendingRate: SpendingRate? = null,
    val spentInHotPool: Double
)
