package com.jetbrains.toolbox.tools

import kotlinx.coroutines.flow.StateFlow

/**
 * ToolId is contravariant, so a manager for a wider id type can be used where a narrower one is
 * expected.
 */
interface ToolStatusManager<ToolId: Any, ToolStatus: Any> {
    val status: StateFlow<Map<ToolId, ToolStatus>>

    /**
     * Requests gracefully shutdown for a tool.
     * Tool can decide whether to finish such a request.
     * Returns [true] if request queued correctly (prioritized), returns [false] otherwise.
     */
    suspend fun shutdown(toolId: ToolId): Boolean
}
