/*
 * Freshness levels, each holding a period, running from 120 days down to zero.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.datetime.DatePeriod

enum class Freshness(val days: DatePeriod) {
    Unseen(DatePeriod(days = 120)),
    Revealed(DatePeriod(days = 30)),
    Explored(DatePeriod(days = 14)),
    Installed(DatePeriod(days = 0))
}
