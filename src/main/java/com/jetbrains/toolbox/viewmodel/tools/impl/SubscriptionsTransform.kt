package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend inline fun ToolsListViewModelImpl.transformSubscriptions(
    collector: FlowCollector<DisplayedAvailableSubscriptions.Subscriptions>,
    connectedToTbe: Boolean,
) {

    // When connected to TBE, only a single empty subscriptions value is emitted. Otherwise the
    // provider state and license collection are combined and kept up to date.
    val source =
        if (connectedToTbe) flowOf(DisplayedAvailableSubscriptions.Subscriptions.empty) else
            combineStates(
                availableSubscriptionsProvider.state,
                licenseInfoProvider.licenseCollection,
                availableSubscriptionsCombiner
            )
    collector.emitAll(source)
}
