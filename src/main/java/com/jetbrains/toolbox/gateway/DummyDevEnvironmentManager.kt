/*
 * Implements DevEnvironmentManager with nothing in it. The provider list is empty, adding or
 * removing a provider is ignored, and the current dialog is null.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class DummyDevEnvironmentManager : DevEnvironmentManager {
  /**
   * Exposed as a read-only StateFlow, and nothing in this class emits a new value, so collectors
   * get only the empty list.
   */
  override val providers: StateFlow<List<DevEnvironmentProvider>> = MutableStateFlow(emptyList<DevEnvironmentProvider>())
  override fun addProvider(provider: DevEnvironmentProvider) = Unit

  override fun removeProvider(provider: DevEnvironmentProvider) = Unit

  override val uiDialogsHandler: GatewayUiDialogsHandler = object : GatewayUiDialogsHandler {
    override val currentDialog: StateFlow<GatewayUiDialogsHandler.DialogModel?> = MutableStateFlow(null)
  }
}
