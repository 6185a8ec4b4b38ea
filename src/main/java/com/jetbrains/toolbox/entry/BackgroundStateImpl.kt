/*
 * Derives the application's background flag from the window manager, fetched once from the Koin
 * scope when constructed, and exposes it as a read-only state flow.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.scope.Scope

class BackgroundStateImpl(scope: Scope) : ApplicationBackgroundState {

  // The application is in the background while no window is shown
  private val backgroundState = scope
    .get<ComposeWindowManager>()
    .isAnyWindowShownFlow().mapState { !it }

  /**
   * Each read returns the same derived flow, so all collectors share one state.
   */
  override val isBackground: StateFlow<Boolean> get() = backgroundState

}
