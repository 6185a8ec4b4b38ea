/*
 * Runs a tool's declared post-install steps after an update, as a low-priority update
 * configurator. configureAfterUpdate reads the steps from the updated instance's tool. It passes
 * them to applyAdditionalInstallSteps together with the injected adjusters, process launcher, file
 * system, file helpers, path resolver and the previous instance, then returns the updated
 * instance.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem

class PostUpdateConfigurator(private val adjusters: List<InstallStepAdjuster>,
                             private val processLauncher: ProcessLauncher,
                             private val fileSystem: FileSystem,
                             private val fileUtils: FileUtils,
                             private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver) : ToolUpdateConfigurator {
    override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Applying additional post-install steps…"))
    override val priority: ToolConfigurator.Priority
        get() = ToolConfigurator.Priority.LOW

    override suspend fun configureAfterUpdate(toolInstance: ToolInstance, previousToolInstance: ToolInstance): ToolInstance {
        // Steps come from the updated instance rather than the previous one, so the new version's
        // post-install definition is what runs.
        val additionalStepsAfter = toolInstance.tool.postInstall.steps

        // Only this caller supplies the previous instance; the pre-uninstall handler calls the
        // same runner without one.
        applyAdditionalInstallSteps(adjusters,
                additionalStepsAfter,
                toolInstance,
                processLauncher,
                fileSystem,
                fileUtils,
                intellijDirectoriesPathResolver,
                        previousToolInstance)

        // The instance is returned unchanged; the steps act only through their side effects.
        return toolInstance
    }
}
