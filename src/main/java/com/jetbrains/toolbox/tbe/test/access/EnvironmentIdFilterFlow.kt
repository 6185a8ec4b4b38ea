/*
 * Wraps a flow of nullable environment lists and passes on, unchanged and in order, only the
 * non-null lists that hold an environment whose id.environmentId equals devEnvId; all other values
 * are dropped.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits only those environment lists that contain the environment with the given id.
 */
class EnvironmentIdFilterFlow(
    private val source: Flow<List<DevEnvironment>?>,
    private val devEnvId: String,
) : Flow<List<DevEnvironment>> {
    override suspend fun collect(collector: FlowCollector<List<DevEnvironment>>) {
        source.collect { value ->
            val containsAsField = value?.any { it.id.environmentId == devEnvId } ?: false
            // Checking value != null here as well lets the list be emitted as non-null.
            if (value != null && containsAsField) {
                collector.emit(value)
            }
        }
    }
}
