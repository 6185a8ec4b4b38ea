/*
 * Invokable handler that refreshes all tools whenever it receives AvailableTools, without reading
 * the argument.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.AvailableTools

internal class RefreshOnAvailableTools(
    private val toolManager: ToolManagerImpl,
) {

    suspend operator fun invoke(tools: AvailableTools) {
        toolManager.refreshAllTools()
    }
}
