/*
 * Clears the disabled-plugin list for one tool instance by handing it to the first injected
 * per-tool manager whose matches check accepts it. If no manager matches, nothing happens, and
 * failures are logged instead of thrown.
 */
package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext

class EnterpriseDisabledPluginsManager internal constructor(
    private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>
) {

    suspend fun removeDisabledPluginsFile(
        toolInstance: ToolInstance
    ) {
        try {
            val toolDisabledPluginsManager = toolDisabledPluginsManagers.firstOrNull { it.matches(toolInstance) } ?: return

            toolDisabledPluginsManager.removeDisabledPluginsIds(toolInstance)
        } catch (e: Exception) {
            // Rethrows cancellation if the coroutine is no longer active, so only real failures
            // are logged and swallowed.
            coroutineContext.ensureActive()
            Logger.error(e, "Can't remove disabled plugins file")
        }
    }
}
