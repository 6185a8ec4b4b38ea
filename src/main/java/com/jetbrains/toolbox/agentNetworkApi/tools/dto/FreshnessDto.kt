/*
 * Serializable enum pairing each freshness level with a DatePeriod; the periods shrink from 120
 * days down to zero.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.datetime.DatePeriod
import kotlinx.serialization.Serializable

@Serializable
enum class FreshnessDto(val days: DatePeriod) {
    Unseen(DatePeriod(days = 120)),
    Revealed(DatePeriod(days = 30)),
    Explored(DatePeriod(days = 14)),
    /**
     * A zero-day period, unlike the other constants.
     */
    Installed(DatePeriod(days = 0))
}
