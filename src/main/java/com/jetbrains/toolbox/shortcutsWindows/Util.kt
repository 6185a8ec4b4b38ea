/*
 * Shared shortcut helpers: reading the shortcut extension from a channel, and wrapping
 * Win32Shortcuts calls so that both removal and creation act on a path ending in .lnk.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * The first matching extension is taken; null when the channel has none.
 */
val Channel.windowsShortcutExtension: WindowsShortcutChannelExtension?
    get() = this.extensions.filterIsInstance<WindowsShortcutChannelExtension>().firstOrNull()

fun Win32Shortcuts.removeApplicationShortcut(shortcutPath: Path) {
    removeShortcut(addLinkExtensionIfNeeded(shortcutPath))
}

fun Win32Shortcuts.ensureApplicationShortcut(
    toolInstance: ToolInstance,
    shortcutPath: Path,
    command: Path,
) {
    // Failures are logged and swallowed, so a refresh goes on even when one shortcut can't be
    // written.
    try {
        ensureShortcut(
            addLinkExtensionIfNeeded(shortcutPath),
            displayNameWithVersion(toolInstance.channel, toolInstance.tool),
            command
        )
    } catch (@Suppress("TooGenericExceptionCaught") expected: Exception) {
        Logger.error(
            expected,
            "Can't ensure shortcut for ${toolInstance.channel.installationDirectory}, skipping ensuring the shortcut"
        )
    }
}

private fun addLinkExtensionIfNeeded(path: Path): Path {
    // The check is case-sensitive: "IDEA" becomes "IDEA.lnk", while "IDEA.LNK" becomes
    // "IDEA.LNK.lnk".
    if (path.name.endsWith(".lnk")) {
        return path
    }
    return "$path.lnk".toPath()
}
