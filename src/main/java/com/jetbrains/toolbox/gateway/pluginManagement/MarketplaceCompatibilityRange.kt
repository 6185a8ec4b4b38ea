package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

/**
 * Represents the compatibility range for a marketplace plugin.
 */
@Serializable
data class MarketplaceCompatibilityRange(
  val gte: Long? = null,  // Greater than or equal
  val lte: Long? = null        // Less than or equal
) {
  /** Convenience constructor from version strings */
  constructor(
    from: String,
    to: String?
  ) : this(
    MarketplacePluginFetcher.convertSemverToLong(BuildNumber(from)),
    to?.let { MarketplacePluginFetcher.convertSemverToLong(BuildNumber(it)) }
  )

  /**
   * True if [version] is inside [gte..lte], inclusive.
   * If [lte] is missing, only the [gte] bound is checked.
   */
  fun contains(version: String): Boolean {
    // Both bounds and the version go through the same conversion, so comparing the Longs orders
    // versions the same way.
    val buildNumber = MarketplacePluginFetcher.convertSemverToLong(BuildNumber(version))

    // If there's no upper limit, just compare with [gte] point
    if (lte == null) {
      // A range built with to = null lands here and accepts every later build.
      return gte == null || buildNumber >= gte
    }

    // Otherwise, check that version is inside [gte; lte]
    return (gte == null || gte <= buildNumber) && buildNumber <= lte
  }

}
