/*
 * Ranks launch methods for choosing between them. A user-specified priority beats any other. Then
 * the type order decides, and last the larger tie breaker wins.
 */
package com.jetbrains.toolbox.project

import kotlin.comparisons.compareBy

data class LaunchMethodPriority(
  val type: Type,
  val tieBreaker: Long,
  val specifiedByUser: Boolean = false
) : Comparable<LaunchMethodPriority> {
  enum class Type {
    USED,
    SIMILAR_METHOD_USED,
    PROMOTED,
    DOMINATED_METHOD_USED,
    OTHER
  }

  override fun compareTo(other: LaunchMethodPriority): Int =
    COMPARATOR.compare(this, other)

  /**
   * Returns the higher-ranked of the two, keeping this one on a tie or when other is null.
   */
  fun maxOf(other: LaunchMethodPriority?): LaunchMethodPriority =
    other?.let { kotlin.comparisons.maxOf(this, it) } ?: this

  companion object {
    // Types declared earlier rank higher
    val COMPARATOR: Comparator<LaunchMethodPriority> = compareBy<LaunchMethodPriority> { it.specifiedByUser }
      .thenByDescending { it.type }
      .thenBy { it.tieBreaker }
  }
}
