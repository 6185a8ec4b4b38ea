/*
 * Suspending lookup of one plugin's subscription channels within a tool instance; the result may
 * be null.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

interface EnterprisePluginChannelDetector {
    suspend fun detectPluginChannel(
        instance: ToolInstance,
        pluginId: PluginId
    ): EnterpriseSubscriptionChannels?
}
