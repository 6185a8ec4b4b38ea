/*
 * Declares the shortcut operations over okio paths: create or update, delete, and read back a
 * shortcut's info, which may be null.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.interop.Win32Integration
import okio.Path

interface Win32Shortcuts {
    fun ensureShortcut(shortcutPathWithExtension: Path, description: String, targetPath: Path)
    fun removeShortcut(shortcutPathWithExtension: Path)
    fun readShortcutInfo(shortcutPath: Path): Win32Integration.LnkInfo?
}
