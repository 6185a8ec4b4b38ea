/*
 * Implements those operations as a stateless singleton that only converts okio paths and hands the
 * call to Win32Integration.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.interop.Win32Integration
import okio.Path

object Win32ShortcutsImpl : Win32Shortcuts {

    /**
     * Both paths go over as strings, and the description is passed through unchanged.
     */
    override fun ensureShortcut(shortcutPathWithExtension: Path, description: String, targetPath: Path) {
        Win32Integration.ensureShortcut(
            shortcutPathWithExtension.toString(),
            description,
            targetPath.toString()
        )
    }

    override fun removeShortcut(shortcutPathWithExtension: Path) {
        Win32Integration.removeShortcut(shortcutPathWithExtension.toString())
    }

    /**
     * Unlike the other two methods, this one hands over a File from toFile(), and the possibly
     * null result comes back untouched.
     */
    override fun readShortcutInfo(shortcutPath: Path): Win32Integration.LnkInfo? =
        Win32Integration.readShortcutTarget(shortcutPath.toFile())

}
