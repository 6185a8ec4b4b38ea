/*
 * Hands each detected tool update to the tool manager's processUpdate, and each call finishes
 * before the flow emits the next update.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import kotlinx.coroutines.flow.FlowCollector

internal class ToolUpdateCollector(
    private val toolManager: ToolManagerImpl,
) : FlowCollector<DetectedToolUpdate> {

    override suspend fun emit(value: DetectedToolUpdate) {
        toolManager.processUpdate(value)
    }
}
