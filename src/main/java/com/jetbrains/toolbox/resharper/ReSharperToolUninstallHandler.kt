package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.getReSharperExtension
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class ReSharperToolUninstallHandler(private val reSharperInstaller: ReSharperInstaller) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        // Tools without this extension get NotSupported, and no uninstall is attempted.
        val extension = toolInstance.tool.getReSharperExtension()
            ?: return UninstallResult.NotSupported
        return try {
            val tool = createReSharperTool(
                extension,
                toolInstance.tool,
                toolInstance.channel.installationDirectory
            )
            reSharperInstaller.uninstall(tool)
            UninstallResult.Success
        } catch (e: Exception) {
            Logger.error(e, "Failed to uninstall ReSharperTools")
            UninstallResult.UninstallerProcessFailure(e.message.orEmpty())
        }
    }
}
