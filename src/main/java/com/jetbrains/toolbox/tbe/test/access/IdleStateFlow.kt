/*
 * Exposes only the ChannelState.Idle values of a source flow by collecting the source through an
 * IdleStateCollector.
 */
package com.jetbrains.toolbox.tbe.test.access

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IdleStateFlow(
    private val source: Flow<Any?>,
) : kotlinx.coroutines.flow.Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(IdleStateCollector(collector))
    }
}
