package com.jetbrains.toolbox.tools

/**
 * Inside ToolStatusManager and ToolStatusProvider, a type parameter of the same name hides this
 * enum.
 */
enum class ToolStatus {
    RUNNING,
    STOPPED,
    ERROR,
    UNKNOWN
}
