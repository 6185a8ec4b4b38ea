/*
 * Derives a flow of tool location collections from a flow of environment descriptors, one emission
 * per descriptor.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ToolLocationsFlow(private val upstream: Flow<EnvironmentDescriptor>) :
    Flow<Collection<EnvironmentDescriptor.ToolLocation>> {

    override suspend fun collect(collector: FlowCollector<Collection<EnvironmentDescriptor.ToolLocation>>) {
        // The mapping happens inside ToolLocationsCollector during collection.
        upstream.collect(ToolLocationsCollector(collector))
    }
}
