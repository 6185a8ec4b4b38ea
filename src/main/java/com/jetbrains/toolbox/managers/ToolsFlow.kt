/*
 * Projects a flow of environment descriptors onto their tools sections, emitting one value per
 * upstream descriptor.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ToolsFlow(private val upstream: Flow<EnvironmentDescriptor>) :
    Flow<EnvironmentDescriptor.Tools> {

    override suspend fun collect(collector: FlowCollector<EnvironmentDescriptor.Tools>) {
        // Each collect call runs a new upstream collection.
        upstream.collect(ToolsCollector(collector))
    }
}
