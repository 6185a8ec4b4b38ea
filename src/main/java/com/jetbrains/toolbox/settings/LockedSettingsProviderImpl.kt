/*
 * Merges the locked settings reported by every contributor into one state flow whose value is the
 * union of their sets. Each contributor's flow is combined, so a change from any one of them
 * recomputes the whole union.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

class LockedSettingsProviderImpl(lockedSettingsContributors: List<LockedSettingsContributor>) : LockedSettingsProvider {
  override val lockedSettings: StateFlow<Collection<LockedSetting>> = lockedSettingsContributors.map {
    it.lockedSettings
  }.combineStates {
    // Converting to a set drops a setting that several contributors report.
    it.flatten().toSet()
  }

  /**
   * Combines the state flows into one state flow whose value is [transform] applied to the current values.
   */
  private inline fun <reified T, R> List<StateFlow<T>>.combineStates(
    crossinline transform: (List<T>) -> R
  ): StateFlow<R> {
    // With no contributors, this throws when the provider is constructed.
    require(isNotEmpty()) { "The list of flows must contain at least one element." }
    // The first lambda reads the current values directly, while the combined flow recomputes the
    // result on each upstream emission.
    return DerivedStateFlow(
      { this.map { it.value }.let(transform) },
      combine(this) { transform(it.toList()) }
    )
  }
}
