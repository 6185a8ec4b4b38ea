/*
 * Gives a tool instance's channel a .desktop file name the first time it is configured, and stores
 * that name as a DotDesktopFileChannelExtension so later calls reuse it.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import okio.Path.Companion.toPath

class DotDesktopFileNameGenerator(
    private val availableTools: StateFlow<AvailableTools>
) : UniversalToolConfigurator(), OsIntegration {
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        // If the channel already has the extension, it is kept as is, so repeated configure calls
        // never change the file name.
        val newChannel = if (toolInstance.channel.extensions.any { it is DotDesktopFileChannelExtension }) {
            toolInstance.channel
        } else {
            val randomString = UUID.randomUUID().toString()
            val wmClassFromFeed = with(toolInstance.tool) {
                availableTools.value.get(toolId, versionName, buildNumber)?.build?.startupWmClass
            }
            // The feed's startup WM class is used before the tool name, and a random UUID suffix
            // keeps the names apart; for WM class X the name is "X-<uuid>.desktop".
            val fileName = "${wmClassFromFeed ?: toolInstance.tool.toolName}-$randomString.desktop".toPath()

            toolInstance.channel.copy(extensions = toolInstance.channel.extensions + DotDesktopFileChannelExtension(fileName))
        }

        return toolInstance.copy(channel = newChannel)
    }
}
