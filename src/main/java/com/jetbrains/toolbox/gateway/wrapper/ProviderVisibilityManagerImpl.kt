/*
 * Forwards visibility to the remote provider as two flags: whether the app window is shown, and
 * the visibility requested through setVisible. setVisible only writes a state flow. A coroutine
 * launched at construction combines that flow with the window state and calls the provider, so
 * updates stop once the given scope is cancelled.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ProviderVisibilityManagerImpl(
  private val pluginInstance: RemoteProvider,
  private val windowManager: WindowManager,
  coroutineScope: CoroutineScope,
) : ProviderVisibilityManager {

  private val visibleState = MutableStateFlow(false)
  override val visible: StateFlow<Boolean> = visibleState.asStateFlow()

  init {
    // The provider is only reported visible while the app window is shown
    coroutineScope.launch {
      // combine emits once both flows hold a value, then again on each change of either. A
      // StateFlow skips equal values, so repeated setVisible calls with the same flag cause no
      // extra provider call.
      windowManager.windowState.combine(visibleState) { windowState: WindowState, providerVisible: Boolean ->
        (windowState == WindowState.Shown) to providerVisible
      }
        .collectLatest { (isAppShown, isProviderVisible) ->
          if (isAppShown) {
            pluginInstance.setVisible(ProviderVisibilityState(true, isProviderVisible))
          } else {
            pluginInstance.setVisible(ProviderVisibilityState(false, false))
          }
        }
    }
  }

  override fun setVisible(visible: Boolean) {
    visibleState.value = visible
  }
}
