/*
 * States of the subscriptions list: still loading, or a loaded list, with Empty as a shared
 * instance holding no subscriptions.
 */
package com.jetbrains.toolbox.viewmodel.tools

sealed interface DisplayedAvailableSubscriptions {
    data object Loading : DisplayedAvailableSubscriptions

    data class Subscriptions(val subscriptions: List<SubscriptionViewState>) : DisplayedAvailableSubscriptions {

        companion object {
            val Empty = Subscriptions(emptyList())
        }
    }
}
