/*
 * Publishes the current subscription offers as a list held in a state flow.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.subscription.Subscription
import kotlinx.coroutines.flow.StateFlow

interface AvailableSubscriptionsProvider {
    val state: StateFlow<List<Subscription>>
}
