/*
 * Runs a tool's declared pre-uninstall steps at uninstall time through the same shared step runner
 * as the post-update configurator, without a previous instance.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem

class PreUninstallHandler(private val adjusters: List<InstallStepAdjuster>,
                          private val processLauncher: ProcessLauncher,
                          private val fileSystem: FileSystem,
                          private val fileUtils: FileUtils,
                          private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        val uninstallSteps = toolInstance.tool.preUninstall.steps
        // An empty step list reports NotSupported rather than Success, so a tool without
        // pre-uninstall steps is not counted as handled here.
        if (uninstallSteps.isEmpty()) return UninstallResult.NotSupported

        applyAdditionalInstallSteps(adjusters,
                uninstallSteps,
                toolInstance,
                processLauncher,
                fileSystem,
                fileUtils,
                intellijDirectoriesPathResolver)

        // Success is returned once the runner returns; any exception it throws propagates instead
        // of producing a result.
        return UninstallResult.Success
    }
}
