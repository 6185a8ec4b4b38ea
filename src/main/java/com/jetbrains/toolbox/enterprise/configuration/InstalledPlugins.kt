/*
 * Fetches the plugins currently loaded in one tool instance through the reconfigurator's
 * loaded-plugins client.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.tools.model.ToolInstance

internal suspend fun EnterpriseToolsReconfigurator.installedPlugins(
    toolInstance: ToolInstance
): LoadedPlugins = enterpriseIntelliJToolLoadedPluginsClient.getLoadedPlugins(toolInstance)
