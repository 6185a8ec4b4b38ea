/*
 * Assigns a channel its ProgId once and keeps it afterwards. Each configure call scans the
 * channel's extensions; when none is a WindowsProgIdChannelExtension, it appends one. Later calls
 * find that entry and keep it, so the ProgId stays the same when configuration is run again.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import java.util.UUID

/**
 * Adds a [WindowsProgIdChannelExtension] with a newly generated ProgId to the [ToolInstance]'s [Channel]
 * unless the channel already has one
 */
class WindowsProgIdGenerator : UniversalToolConfigurator(), OsIntegration {
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        var channel = toolInstance.channel

        // Only the entry's type is tested and its value is not inspected.
        val progIdExtension = channel.extensions.firstOrNull { it is WindowsProgIdChannelExtension }
        if (progIdExtension != null) {
            return toolInstance.copy(channel = channel)
        }

        // A fresh UUID is drawn on each generation and passed with the tool id to generateProgId.
        // Appending with + keeps the existing extensions in order.
        val randomUUID = UUID.randomUUID().toString()
        val progId = generateProgId(toolInstance.tool.toolId, randomUUID)
        channel = channel.copy(
            extensions = channel.extensions + WindowsProgIdChannelExtension(
                value = progId
            )
        )

        return toolInstance.copy(channel = channel)
    }
}
