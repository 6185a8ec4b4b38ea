package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ApplicationMajorVersion(
  @Serializable(with = FeedInterningStringSerializer::class)
  val name: String,
  @SerialName("order_value")
  val order: Int
) : Comparable<ApplicationMajorVersion> {
  /**
   * Only the sign of the result matters, and only order is compared, which matches equals.
   */
  override fun compareTo(other: ApplicationMajorVersion): Int {
    return order - other.order
  }

  /**
   * Two major versions are equal when their order is equal; the name is ignored.
   */
  override fun equals(other: Any?): Boolean {
    return other is ApplicationMajorVersion && order == other.order
  }

  /**
   * Uses order alone, matching equals, so versions that differ only by name hash alike.
   */
  override fun hashCode(): Int {
    return order.hashCode()
  }

  override fun toString() = "MajorVersion: $name"
}

/**
 * A null version becomes the sentinel holding the largest Int order.
 */
fun ApplicationMajorVersion?.orMax(): ApplicationMajorVersion {
  return this ?: MaxApplicationMajorVersion
}

/**
 * Just an application major version to be used when no other is appropriate.
 */
val MaxApplicationMajorVersion: ApplicationMajorVersion =
  ApplicationMajorVersion("", Int.MAX_VALUE)
