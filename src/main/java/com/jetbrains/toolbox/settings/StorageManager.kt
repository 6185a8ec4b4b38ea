/*
 * Holds the shared Storage state flow and raises a tool's freshness period by writing a new
 * expiry, but only when the current period allows that upgrade.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

interface StorageManager {

  val storage: MutableStateFlow<Storage>

  fun setToolFreshness(applicationType: ApplicationType, launchDate: LocalDate?, targetFreshness: Freshness) {
    val toolFreshness = storage.value.getFreshnessPeriodFor(applicationType, launchDate)
    // Acts only when a period exists and permits the target; a null period or a refused upgrade
    // leaves storage unchanged.
    if (toolFreshness?.canBeUpgradedTo(targetFreshness) == true) {
      storage.update {
        // The expiry is midnight UTC, the target's day count after today's UTC date.
        val dateOfExpiration = Clock.System.todayIn(TimeZone.UTC).plus(targetFreshness.days).atStartOfDayIn(TimeZone.UTC)
        val toolFreshness = it.toolFreshness.toMutableMap()
        toolFreshness[applicationType] = FreshnessPeriod(targetFreshness, dateOfExpiration)
        it.copy(toolFreshness = toolFreshness)
      }
    }
  }
}
