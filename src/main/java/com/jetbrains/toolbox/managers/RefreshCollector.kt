/*
 * Collects Boolean events and refreshes all tools on each one, whatever the emitted value.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(
    private val toolManager: ToolManagerImpl,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        toolManager.refreshAllTools()
    }
}
