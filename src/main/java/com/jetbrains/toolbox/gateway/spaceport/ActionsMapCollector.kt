/*
 * Turns each environment-and-flags pair into that environment's action list and emits it
 * downstream, with null flags treated as an empty list.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.flow.FlowCollector

class ActionsMapCollector<T>(private val downstream: FlowCollector<T>, private val environment: SpaceportEnvironment) : FlowCollector<Pair<DevEnv, List<String>?>> {
    override suspend fun emit(value: Pair<DevEnv, List<String>?>) {
        @Suppress("UNCHECKED_CAST")
        downstream.emit(environment.createActions(value.first, value.second ?: listOf()) as T)
    }
}
