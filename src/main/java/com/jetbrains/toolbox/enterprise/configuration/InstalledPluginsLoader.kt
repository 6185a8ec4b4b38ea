/*
 * Fetches the plugins loaded in one tool instance by delegating to the reconfigurator's
 * enterpriseIntelliJToolLoadedPluginsClient.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.tools.model.ToolInstance

internal class InstalledPluginsLoader(
    private val reconfigurator: EnterpriseToolsReconfigurator,
    private val toolInstance: ToolInstance,
) {

    /**
     * The result comes straight from getLoadedPlugins, unchanged.
     */
    suspend fun load(): LoadedPlugins = reconfigurator.enterpriseIntelliJToolLoadedPluginsClient.getLoadedPlugins(toolInstance)
}
