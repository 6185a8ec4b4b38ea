/*
 * Writes the enterprise disabled-plugin list into a tool, then records the enterprise plugin
 * settings on the returned tool instance. The precomputed change result picks the path. Changes
 * writes through the first matching ToolDisabledPluginsManager. A missing file strips the
 * enterprise disabled plugins and returns at once. No changes goes straight to recording. Any
 * failure is logged and the instance built so far is returned, while cancellation still
 * propagates.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class EnterpriseDisabledPluginsConfigurationStep internal constructor(
  private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>,
  private val disabledPlugins: List<EnterpriseSettingWithPluginInfo>,
  private val notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>,
  private val disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
) : EnterpriseToolConfigurationStep {
  override val displayName: LocalizableString = trl("Applying disabled plugins…")

  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    val toolName = displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool)
    var resultToolInstance = toolInstance
    when(disabledPluginsChanges) {
      is EnterpriseDisabledPluginsChangesCalculator.Result.Changes -> {
        Logger.info("Applying TBE disabled plugins to $toolName")
        // A tool that no manager matches is returned unchanged, and the recording step below is
        // not run for it.
        val matchingPluginsManager = toolDisabledPluginsManagers.firstOrNull { matcher ->
          matcher.matches(toolInstance)
        } ?: return resultToolInstance
        try {
          // A non-empty list replaces the saved ids; an empty list means nothing is forced, so the
          // saved ids are removed instead.
          if (disabledPluginsChanges.disabledPlugins.isNotEmpty()) {
            matchingPluginsManager.saveDisabledPluginsIds(
              resultToolInstance,
              disabledPluginsChanges.disabledPlugins.map { PluginId(it) }
            )
          } else {
            matchingPluginsManager.removeDisabledPluginsIds(toolInstance)
          }
        } catch (e: Exception) {
          // Rethrows if the coroutine was cancelled, so cancellation is not swallowed as an
          // ordinary failure; any other write error is only logged.
          coroutineContext.ensureActive()
          Logger.error(e, "Can't apply TBE disabled plugins")
          return resultToolInstance
        }
      }

      is EnterpriseDisabledPluginsChangesCalculator.Result.MissingDisabledPluginsFile -> {
        // This path returns early and never reaches the with-plugins update below.
        resultToolInstance = EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseDisabledPlugins(resultToolInstance)
        return resultToolInstance
      }

      is EnterpriseDisabledPluginsChangesCalculator.Result.NoChanges -> {}
    }
    try {
      // Reached after a successful write or when there are no changes; it is given both the
      // disabled and the not-disabled settings.
      resultToolInstance = EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseDisabledPlugins(
        resultToolInstance,
        disabledPlugins,
        notDisabledPlugins
      )
    } catch (e: Exception) {
      coroutineContext.ensureActive()
      Logger.error(e, "Can't apply TBE disabled plugins")
      // Here resultToolInstance has not been reassigned, so a failure returns the input instance
      // as it was passed in.
      return resultToolInstance
    }
    return resultToolInstance
  }
}
