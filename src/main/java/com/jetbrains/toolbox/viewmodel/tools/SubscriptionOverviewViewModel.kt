/*
 * Exposes the subscription overview view state as an observable StateFlow.
 */
package com.jetbrains.toolbox.viewmodel.tools

import kotlinx.coroutines.flow.StateFlow

interface SubscriptionOverviewViewModel {
  val state: StateFlow<SubscriptionOverviewViewState>
}
