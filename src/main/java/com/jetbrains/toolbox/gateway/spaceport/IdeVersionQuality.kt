/*
 * Serializable quality label ranked by its numeric order.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class IdeVersionQuality(val name: String, val order: Int) : Comparable<IdeVersionQuality> {
    /**
     * The name is ignored, so labels with equal orders compare as 0.
     */
    override fun compareTo(other: IdeVersionQuality): Int = order.compareTo(other.order)
}
