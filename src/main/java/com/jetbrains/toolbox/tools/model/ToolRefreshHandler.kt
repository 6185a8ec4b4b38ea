/*
 * Refresh hook that maps a tool instance to its updated form.
 */
package com.jetbrains.toolbox.tools.model

interface ToolRefreshHandler : WithSideEffects {
    suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance

    /**
     * Default ignores the initial instance and delegates to the single-argument overload.
     */
    suspend fun onRefresh(
        toolInstance: ToolInstance,
        initial: ToolInstance,
    ): ToolInstance = onRefresh(toolInstance)
}
