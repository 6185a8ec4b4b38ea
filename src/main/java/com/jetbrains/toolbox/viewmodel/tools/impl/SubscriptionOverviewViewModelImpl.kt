/*
 * Builds a subscription overview view model whose state starts with the subscription and no tools,
 * then is rebuilt each time the tool state manager emits a new ordered tools list. Collection runs
 * in a coroutine started in the given scope, so updates stop once that scope is cancelled.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

class SubscriptionOverviewViewModelImpl(
    override val state: StateFlow<SubscriptionOverviewViewState>,
) : SubscriptionOverviewViewModel {
    companion object {
        fun create(
            subscription: Subscription,
            toolStateManager: ToolStateManager,
            coroutineScope: CoroutineScope,
        ): SubscriptionOverviewViewModel? {
            // An empty tools list gives the UI a value to show before the first emission arrives.
            val initialStateValue = SubscriptionOverviewViewState.of(subscription, emptyList())
            val state = MutableStateFlow(initialStateValue)
            // Keeps the state in sync with the ordered tools list
            coroutineScope.async {
                toolStateManager.getOrderedTools().map {
                    SubscriptionOverviewViewState.of(subscription, it)
                }.collect {
                    // Each emission replaces the whole state, and StateFlow skips values equal to
                    // the current one.
                    state.value = it
                }
            }
            // Only the read-only StateFlow is handed out, so the collector above is the sole
            // writer.
            return SubscriptionOverviewViewModelImpl(state)
        }
    }
}
