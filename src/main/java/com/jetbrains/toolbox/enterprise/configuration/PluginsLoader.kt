/*
 * Asks the reconfigurator's enterpriseRequiredPluginsManager to download the plugins that the
 * ToolV2 option lists as enabled, if needed, for one tool instance, comparing them against that
 * tool's installed plugins.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Deferred

/**
 * Calling await inside load makes load suspend until the installedPlugins Deferred completes, and
 * rethrows any failure of that Deferred; other code may await the same Deferred.
 */
internal class PluginsLoader(
    private val reconfigurator: EnterpriseToolsReconfigurator,
    private val toolInstance: ToolInstance,
    private val option: ToolV2,
    private val installedPlugins: Deferred<LoadedPlugins>,
) {

    // The enabled plugins are read before waiting for the installed plugins.
    suspend fun load(): List<EnterprisePluginsBatchLoader.Result> = reconfigurator.enterpriseRequiredPluginsManager.downloadForcedPluginsIfNeeded(
        toolInstance,
        option.enabledPlugins,
        installedPlugins.await()
    )
}
