/*
 * Handles uninstalling an IntelliJ tool whose channel uses a non-default VM options location by
 * deleting that custom .vmoptions file through the injected okio FileSystem and reporting Success.
 * A non-IntelliJ channel, a default location or a missing path all report NotSupported.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import org.tinylog.kotlin.Logger

class IntelliJUninstallHandler(private val fileSystem: FileSystem) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        val intelliJ = toolInstance.channel.getIntellij()
        if (intelliJ != null && !intelliJ.defaultVmOptionsLocation) {
            val vmOptionsToDelete = toolInstance.getVmoptionsPath()
            if (vmOptionsToDelete != null) {
                Logger.info("Removing custom .vmoptions: $vmOptionsToDelete")
                // By default okio's delete does not fail if the file is already gone.
                fileSystem.delete(vmOptionsToDelete)
                return UninstallResult.Success
            }
        }
        return UninstallResult.NotSupported
    }
}
