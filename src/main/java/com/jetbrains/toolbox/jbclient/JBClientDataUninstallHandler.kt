/*
 * Deletes a JetBrains Client's leftover plugin, log, config and system directories when the client
 * is uninstalled. onUninstall decides whether cleanup applies, and deleteDirectory removes each
 * expanded path. Non-fatal failures are only logged, so the remaining directories are still
 * attempted.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.intellij.getCurrentDefaultConfigDirectories
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import java.io.IOException
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class JBClientDataUninstallHandler(private val fileSystem: FileSystem) : ToolUninstallHandler {

    /**
     * Client versions at or above this major version are not cleaned up here; onUninstall reports
     * NotSupported for them.
     */
    private val clientSharesSettingsWithIdeaSinceMajorVersion = ApplicationMajorVersion("2024.2", 20242)

    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        if (toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient) {
            val majorVersion = toolInstance.tool.majorVersion
            // An unknown major version falls through to cleanup.
            if (majorVersion != null && majorVersion >= clientSharesSettingsWithIdeaSinceMajorVersion) {
                return UninstallResult.NotSupported
            }

            val config = toolInstance.getCurrentDefaultConfigDirectories() ?: return UninstallResult.NotSupported
            val pathsToDelete = listOf(
                config.plugins,
                config.logs,
                config.config,
                config.system
                )
            // Empty entries are skipped before variable expansion.
            for (pathWithVariables in pathsToDelete
                .filter { it.value.isNotEmpty() }) {
                deleteDirectory(pathWithVariables.expanded)
            }
            // Reported even if some deletions failed, since deleteDirectory only logs non-fatal
            // errors.
            return UninstallResult.Success
        }
        return UninstallResult.NotSupported
    }

    private fun deleteDirectory(path: Path) {
        try {
            Logger.debug("Deleting leftover directory $path")
            fileSystem.deleteRecursively(path)
        } catch (e: IOException) {
            // Errors that isFatal classifies as fatal propagate out of onUninstall.
            if (isFatal(e)) throw e
            Logger.warn(e, "Unable to delete $path")
        }
    }
}
