/*
 * Removes the Windows shortcut recorded in a tool's channel when the tool is uninstalled, using
 * the stored path instead of a recomputed name.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler

class ShortcutsUninstallHandler(
    private val win32Shortcuts: Win32Shortcuts,
) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        // With no recorded shortcut path there is nothing to remove, so NotSupported is returned.
        val shortcutPath = toolInstance.channel.windowsShortcutExtension?.lastShortcutPath
            ?: return UninstallResult.NotSupported

        win32Shortcuts.removeApplicationShortcut(shortcutPath)

        return UninstallResult.Success
    }
}
