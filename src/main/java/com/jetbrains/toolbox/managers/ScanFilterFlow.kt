/*
 * Filters a Boolean flow down to true values by routing each collection through a
 * ScanFilterCollector that drops false.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ScanFilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ScanFilterCollector(collector))
    }
}
