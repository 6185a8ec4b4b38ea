/*
 * Forwards the tools section of each incoming environment descriptor to the downstream collector,
 * one per descriptor.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.FlowCollector

internal class ToolsCollector(private val downstream: FlowCollector<EnvironmentDescriptor.Tools>) :
    FlowCollector<EnvironmentDescriptor> {

    override suspend fun emit(value: EnvironmentDescriptor) {
        downstream.emit(value.tools)
    }
}
