/*
 * Looks up an installed Windows application by installation directory, null when none matches.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.registrationWindows.model.InstalledWindowsApp

import okio.Path

interface WindowsInstalledAppScanner {
    fun findApp(installationDirectory: Path): InstalledWindowsApp?
}
