/*
 * Deletes a tool instance's plugin subscriptions file through okio, finding it with the injected
 * path resolver. Instances whose channel has no IntelliJ data, or whose path resolves to null, are
 * skipped.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import org.tinylog.kotlin.Logger

class EnterprisePluginSubscriptionsCleaner(
    private val fileSystem: FileSystem,
    private val enterprisePluginSubscriptionsPathResolver: EnterprisePluginSubscriptionsPathResolver,
) {
    suspend fun removePluginSubscriptions(toolInstance: ToolInstance) {
        if (toolInstance.channel.getIntellij() == null) return

        val pluginSubscriptionsPath =
            enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(toolInstance) ?: return
        // Any Throwable from exists or delete is logged with the tool's display name and version,
        // not rethrown.
        try {
            if (fileSystem.exists(pluginSubscriptionsPath)) {
                fileSystem.delete(pluginSubscriptionsPath)
            }
        } catch (t: Throwable) {
            Logger.error(
                t,
                "Can't remove plugin subscriptions file for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}"
            )
        }
    }
}
