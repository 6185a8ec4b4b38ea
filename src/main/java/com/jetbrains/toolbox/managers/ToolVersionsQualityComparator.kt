package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.AvailableVersion
import kotlin.comparisons.compareValues

// Orders available versions by the order of their quality
class ToolVersionsQualityComparator<T> : Comparator<T> {
    /**
     * Both arguments must be AvailableVersion or the cast throws; sorts ascending by quality
     * order.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as AvailableVersion).quality.order, (b as AvailableVersion).quality.order)
}
