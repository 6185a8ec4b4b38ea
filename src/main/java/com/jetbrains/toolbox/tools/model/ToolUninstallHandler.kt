/*
 * Uninstall hook for a tool instance, reporting its outcome as an UninstallResult.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.UninstallResult

interface ToolUninstallHandler {
    suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult
}
