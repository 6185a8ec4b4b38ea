/*
 * Four-value tool status; from converts a ToolProcessState through its toToolStatus extension.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessState

enum class ToolStatus {
    RUNNING,
    STOPPED,
    ERROR,
    UNKNOWN;

    companion object {
        fun from(state: ToolProcessState): ToolStatus = state.toToolStatus()
    }
}
