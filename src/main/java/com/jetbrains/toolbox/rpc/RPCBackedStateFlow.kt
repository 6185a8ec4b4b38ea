/*
 * Builds a StateFlow by first awaiting the flow from the supplied factory, then sharing it in the
 * given scope.
 */
package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

internal suspend inline fun <T> createRPCBackedStateFlow(
    publishCoroutineScope: CoroutineScope,
    rpcStateFlowFactory: suspend () -> Flow<T>,
): StateFlow<T> {
    val rpcStateFlow = rpcStateFlowFactory()
    // The suspending stateIn waits for the first emitted value, so this call returns only after
    // the flow emits.
    return rpcStateFlow.stateIn(publishCoroutineScope)
}
