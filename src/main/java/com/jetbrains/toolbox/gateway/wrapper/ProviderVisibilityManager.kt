/*
 * Exposes a provider's visibility as an observable flow with a setter.
 */
package com.jetbrains.toolbox.gateway.wrapper

import kotlinx.coroutines.flow.StateFlow

interface ProviderVisibilityManager {
  val visible: StateFlow<Boolean>

  fun setVisible(visible: Boolean)
}
