/*
 * Publishes application state as a StateFlow, and changes it by transforming the current state.
 */
package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.StateFlow

interface ApplicationStateManager {
  val state: StateFlow<ApplicationState>

  fun updateState(transform: (ApplicationState) -> ApplicationState)
}
