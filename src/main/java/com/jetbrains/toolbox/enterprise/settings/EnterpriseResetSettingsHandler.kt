/*
 * Resets a tool instance by removing its enterprise state and then applying enterprise
 * configuration again. The handler deletes the disabled-plugins file and the plugin subscriptions,
 * then copies the channel and tool without their enterprise extensions. The configurator builds
 * the result from that cleaned copy. Instances that are not enterprise pass through untouched.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolInstance

class EnterpriseResetSettingsHandler(
    private val disabledPluginsManager: EnterpriseDisabledPluginsManager,
    private val enterpriseToolConfigurator: EnterpriseToolConfigurator,
    private val enterprisePluginSubscriptionsCleaner: EnterprisePluginSubscriptionsCleaner
) : ResetToolSettingsHandler {

    override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
        // The handler only acts when the channel has an enterprise value; any other instance is
        // returned as given, without deleting files.
        if (toolInstance.channel.enterprise == null) {
            return toolInstance
        }
        disabledPluginsManager.removeDisabledPluginsFile(toolInstance)
        enterprisePluginSubscriptionsCleaner.removePluginSubscriptions(toolInstance)
        // The configurator receives a channel and tool with no enterprise extensions, not the
        // previous ones.
        val channel = toolInstance.channel.copy(extensions = toolInstance.channel.extensions.filter { it !is EnterpriseChannelExtension })
        val tool = toolInstance.tool.copy(extensions = toolInstance.tool.extensions.filter { it !is EnterpriseToolExtension })
        val toolWithEmptyExtension = toolInstance.copy(channel = channel, tool = tool)
        return enterpriseToolConfigurator.configure(toolWithEmptyExtension)
    }
}
