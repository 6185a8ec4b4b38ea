/*
 * Describes a release quality read from feed data, where order comes from order_value and the flag
 * from avoid_better_qualities. Sorting looks only at order, while equality and hashing compare all
 * four fields, so two qualities can compare as zero yet still be unequal.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ApplicationQuality(
  @Serializable(with = FeedInterningStringSerializer::class)
  val description: String = "",
  @Serializable(with = FeedInterningStringSerializer::class)
  val name: String = "",
  @SerialName("order_value")
  val order: Int,
  @SerialName("avoid_better_qualities")
  val avoidBetterQualities: Boolean = false,
) : Comparable<ApplicationQuality> {
  /**
   * Int.compareTo returns only the sign of the difference, so order 3 against 7 gives a negative
   * result whatever the magnitudes.
   */
  override fun compareTo(other: ApplicationQuality) =
    order.compareTo(other.order)

  override fun toString(): String {
    return "ApplicationQuality(description=$description, name=$name, order=$order, avoidBetterQualities=$avoidBetterQualities)"
  }

  /**
   * Folds all four fields with the multiplier 31, the same fields equals checks, so equal
   * qualities hash alike.
   */
  override fun hashCode(): Int {
    var result = description.hashCode()
    result = 31 * result + name.hashCode()
    result = 31 * result + order.hashCode()
    result = 31 * result + avoidBetterQualities.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ApplicationQuality) return false

    if (description != other.description) return false
    if (name != other.name) return false
    if (order != other.order) return false
    if (avoidBetterQualities != other.avoidBetterQualities) return false

    return true
  }
}
