package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface ToolUninstaller {

    /**
     * backupTo defaults to null, so callers without a backup directory may omit it.
     */
    suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path? = null): UninstallResult

    suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult
}
