/*
 * Turns a flow of states into a flow of tool instances, dropping states that do not convert.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ToolInstanceFlow(private val upstream: Flow<State>) : Flow<ToolInstance> {

    override suspend fun collect(collector: FlowCollector<ToolInstance>) {
        // Each collect call starts a separate upstream collection.
        upstream.collect(ToolInstanceCollector(collector))
    }
}
