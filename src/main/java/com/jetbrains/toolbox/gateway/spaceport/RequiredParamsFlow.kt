/*
 * Cold Boolean flow that emits true while every latest value from the given flows is non-null, and
 * false otherwise.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/**
 * Emits `true` when all required parameters are filled.
 */
internal class RequiredParamsFlow(
    private val flowArray: Array<Flow<String?>>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Nothing is emitted until each source flow has emitted at least once.
        combine(*flowArray) { values ->
            values.toList().all { it != null }
        }.collect(collector)
    }
}
