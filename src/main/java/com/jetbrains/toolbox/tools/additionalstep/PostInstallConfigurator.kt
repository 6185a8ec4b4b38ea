/*
 * Runs a tool's additional post-install steps once installation finishes, then hands the tool to
 * the cleanup manager. As a ToolInstallConfigurator it exposes a fixed label and LOW priority.
 * configureAfterInstall passes the adjusters, the filtered step list and the process, file and
 * IntelliJ directory helpers to applyAdditionalInstallSteps.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem

class PostInstallConfigurator(
  private val adjusters: List<InstallStepAdjuster>,
  private val processLauncher: ProcessLauncher,
  private val toolCleanupManager: ToolCleanupManager,
  private val fileSystem: FileSystem,
  private val fileUtils: FileUtils,
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : ToolInstallConfigurator {
  override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Applying additional post-install steps…"))
  override val priority: ToolConfigurator.Priority
    get() = ToolConfigurator.Priority.LOW

  /**
   * apply returns the same toolInstance it was given, after the block has run.
   */
  override suspend fun configureAfterInstall(toolInstance: ToolInstance) =
    toolInstance.apply {
      // Detected installs skip the steps but still reach the cleanup hook below.
      if (toolInstance.channel.history.source != InstallSource.Detected) {
        applyAdditionalInstallSteps(
          adjusters,
          toolInstance.tool.postInstall.steps.filter { it.id != "intellij.plugins.update" },
          toolInstance,
          processLauncher,
          fileSystem,
          fileUtils,
          intellijDirectoriesPathResolver
        )
      }

      // Runs after the steps for every install source; if a step throws, this hook is not reached.
      toolCleanupManager.postInstallHook(toolInstance)
    }
}
