/*
 * Topologically sorts items by mapping each one to the other items it dependsOn.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.sortedTopologically

fun <T : WithSideEffects> Iterable<T>.sortedTopologically(): List<T> {
  // Checks every ordered pair, which costs quadratic time, and skips each item's check against
  // itself.
  val hasDependency = associateWith { first ->
    filter { second ->
      first != second && first.dependsOn(second)
    }
  }
  return this.sortedTopologically { element -> hasDependency.getValue(element) }
}
