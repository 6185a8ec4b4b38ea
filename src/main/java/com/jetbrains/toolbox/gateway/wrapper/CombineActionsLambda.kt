/*
 * Merges the current action lists from several sources into one list and emits it, keeping each
 * source's actions in array order.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.FlowCollector

private class CombineActionsLambda : suspend (FlowCollector<List<ActionDescription>>, Array<List<ActionDescription>>) -> Unit {

  override suspend operator fun invoke(collector: FlowCollector<List<ActionDescription>>, states: Array<List<ActionDescription>>) {
    val list = states.toList()
    // An empty array, or all-empty lists, emits an empty list.
    val actions = list.flatMap { it }
    collector.emit(actions)
  }
}
