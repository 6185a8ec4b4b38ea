/*
 * Maps each environment descriptor to its tool location collection and forwards it downstream as
 * is.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.FlowCollector

internal class ToolLocationsCollector(private val downstream: FlowCollector<Collection<EnvironmentDescriptor.ToolLocation>>) :
    FlowCollector<EnvironmentDescriptor> {

    override suspend fun emit(value: EnvironmentDescriptor) {
        // No deduplication happens here, so an unchanged location list is emitted again.
        downstream.emit(value.tools.location)
    }
}
