/*
 * Downloads the plugins that a tool option enables for one tool instance, using the
 * reconfigurator's required-plugins manager.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Deferred

/**
 * The installed plugins arrive as a Deferred and are awaited only just before the download, so
 * fetching them can run alongside other work until then.
 */
internal suspend fun EnterpriseToolsReconfigurator.loadingPlugins(
    toolInstance: ToolInstance,
    option: ToolV2,
    installedPlugins: Deferred<LoadedPlugins>
): List<EnterprisePluginsBatchLoader.Result> {
    // Returns the manager's batch-loader results unchanged; if the installed-plugins Deferred
    // failed, await rethrows that exception before any download starts.
    return enterpriseRequiredPluginsManager.downloadPlugins(
        toolInstance,
        option.enabledPlugins,
        installedPlugins.await()
    )
}
