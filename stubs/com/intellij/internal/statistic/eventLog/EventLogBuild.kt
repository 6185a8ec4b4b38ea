// Stand-in for com.intellij.internal.statistic.eventLog (not served by any registry here).
package com.intellij.internal.statistic.eventLog

/** A build number such as "2.8.1.12345", compared component by component. */
class EventLogBuild(val components: List<Int>) : Comparable<EventLogBuild> {
  override fun compareTo(other: EventLogBuild): Int {
    for (i in 0 until maxOf(components.size, other.components.size)) {
      val c = components.getOrElse(i) { 0 }.compareTo(other.components.getOrElse(i) { 0 })
      if (c != 0) return c
    }
    return 0
  }

  override fun toString(): String = components.joinToString(".")

  companion object {
    /** Null when [build] does not start with a number. */
    fun fromString(build: String): EventLogBuild? =
      build.split('.', '-').map { it.toIntOrNull() }.takeWhile { it != null }.filterNotNull()
        .takeIf { it.isNotEmpty() }?.let { EventLogBuild(it) }
  }
}
