/*
 * Forwards every list from the given recent-projects flow to this collector, in order.
 */
package com.jetbrains.toolbox.jbclient

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<List<RecentProjectWithAppType>>.emitLatest(flow: Flow<List<RecentProjectWithAppType>>) =
  emitAll(flow)
