package com.jetbrains.toolbox.jbclient

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

internal class RecentProjectsCombinedFlow(
  private val flows: Array<Flow<RecentProjectWithAppType>>
) : Flow<List<RecentProjectWithAppType>> {

  /**
   * No list is emitted until every flow has emitted once; an empty array emits nothing.
   */
  override suspend fun collect(collector: FlowCollector<List<RecentProjectWithAppType>>) {
    // Emits the latest value of every flow as one list whenever any of them changes
    combine(flows.asIterable()) { args -> args.toList() }.collect(collector)
  }
}
