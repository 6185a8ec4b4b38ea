package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface ToolUninstaller {

    /**
     * logsDir defaults to null, so callers without a logs directory may omit it.
     */
    suspend fun uninstall(toolInstance: ToolInstance, logsDir: Path? = null): UninstallResult

    suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult
}
