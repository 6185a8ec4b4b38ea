/*
 * Accepts states and forwards to the downstream collector only those convertible to tool
 * instances.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.flow.FlowCollector

internal class ToolInstanceCollector(private val downstream: FlowCollector<ToolInstance>) :
    FlowCollector<com.jetbrains.toolbox.tools.model.State> {

    override suspend fun emit(value: State) {
        // A null conversion result is dropped silently, so downstream receives nothing for that
        // state.
        value.toToolInstanceOrNull()?.let { downstream.emit(it) }
    }
}
