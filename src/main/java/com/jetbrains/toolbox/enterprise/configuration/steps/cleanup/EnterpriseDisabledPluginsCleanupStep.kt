/*
 * Undoes enterprise-imposed plugin disabling for a tool instance. The plugin IDs that enterprise
 * settings disabled are removed from the tool's own disabled-plugins list, which
 * ToolDisabledPluginsManager reads and writes. The tool instance is then rebuilt without its
 * enterprise disabled-plugin entries. File errors are logged rather than thrown, so that rebuild
 * still runs.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps.cleanup

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.getEnterprise
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class EnterpriseDisabledPluginsCleanupStep internal constructor(private val toolDisabledPluginsManager: ToolDisabledPluginsManager) :
    EnterpriseToolConfigurationStep {

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        // Instances with no enterprise settings, or with neither plugin list set, come back
        // unchanged; every other path ends by stripping the instance.
        val enterprise = toolInstance.channel.getEnterprise() ?: return toolInstance
        if (enterprise.enterpriseDisabledPlugins == null &&
            enterprise.enterpriseNotDisabledPlugins == null
        ) return toolInstance
        val enterpriseDisabledPlugins = enterprise.enterpriseDisabledPlugins ?: emptyList()
        // Files change only on IntelliJ-based channels with at least one enterprise-disabled
        // plugin; a set enterpriseNotDisabledPlugins alone skips this block but still reaches the
        // final update.
        if (toolInstance.channel.getIntellij() != null && enterpriseDisabledPlugins.isNotEmpty()) {
            try {
                val disabledPluginsIds = toolDisabledPluginsManager.getDisabledPluginsIds(toolInstance)
                val disabledPluginIds = disabledPluginsIds.toSet()
                if (disabledPluginIds.isNotEmpty()) {
                    val pluginIdsToRemove = enterpriseDisabledPlugins.map { it.pluginId }.toSet()
                    if (pluginIdsToRemove.isNotEmpty()) {
                        // The set difference keeps plugins the user disabled, e.g. {a, b, c} on
                        // disk minus enterprise {b} saves {a, c}.
                        val disabledPluginIdsDiff = disabledPluginIds - pluginIdsToRemove
                        toolDisabledPluginsManager.saveDisabledPluginsIds(toolInstance, disabledPluginIdsDiff.toList())
                    } else {
                        toolDisabledPluginsManager.removeDisabledPluginsIds(toolInstance)
                    }
                }
            } catch (e: Exception) {
                // Rethrows if the coroutine was cancelled, so a cancellation is not logged as a
                // cleanup failure.
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Can't cleanup TBE disabled plugins")
            }
        }
        return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseDisabledPlugins(toolInstance)
    }
}
