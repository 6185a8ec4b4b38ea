/*
 * Reads the Windows Uninstall registry keys to list installed applications, and exposes them both
 * as directories for local tool scanning and as lookups by directory. Each scan walks the user and
 * machine hives in both registry views and builds one record per key with its install path,
 * optional build number and uninstall command. Nothing is cached: every property read or lookup
 * rescans the registry.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.registrationWindows.model.InstalledWindowsApp
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan

import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class WindowsInstalledAppScannerImpl(
    private val win32Registry: Win32Registry,
) : WindowsInstalledAppScanner, LocalToolPathProvider {

    /**
     * Recomputed by a full registry scan on each access.
     */
    override val pathsToScan: List<PathToScan> get() {
        return scan().map { PathToScan(it.installationDirectory, 0) }
    }

    fun scan(): Set<InstalledWindowsApp> {
        return buildSet {
            // Support both per-user and per-machine installations
            try {
                // A failure here, such as being unable to list a key, stops the remaining hives
                // and views but keeps the apps already added.
                for (hkey in listOf(Win32Registry.Hive.HKCU, Win32Registry.Hive.HKLM)) {
                    for (wow6432 in listOf(true, false)) {
                        for (appName in win32Registry.listKeys(hkey, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall", wow6432)) {
                            // A failure on one entry is logged at debug level and skipped, so one
                            // bad key does not end the scan.
                            try {
                                val installLocation = readValue(hkey, appName, wow6432, "InstallLocation")
                                    ?: continue
                                // An empty InstallLocation falls back to DisplayIcon's grandparent
                                // directory, for example C:\A\bin\app.exe gives C:\A.
                                val installPath = if (installLocation.isNotEmpty()) {
                                    installLocation.trim('"').toPath()
                                } else {
                                    readValue(hkey, appName, wow6432, "DisplayIcon")
                                        ?.let { it.toPath().parent?.parent }
                                } ?: continue
                                // Entries without ManagedByToolbox get a null build number.
                                val buildNumber = readValue(hkey, appName, wow6432, "ManagedByToolbox")
                                    ?.let(::BuildNumber)
                                val executable = readValue(hkey, appName, wow6432, "UninstallString")
                                add(InstalledWindowsApp(appName, buildNumber, installPath, executable))
                            } catch (ex: Throwable) {
                                Logger.debug(ex, "Failed to process $appName from $hkey registry (wow6432=$wow6432)")
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                Logger.error(ex, "Failed to list SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall: ${ex.message}")
            }
        }
    }

    override fun findApp(installationDirectory: Path): InstalledWindowsApp? {
        val existingApps = scan().filter { it.installationDirectory == installationDirectory }
        // Prefers a match that has an uninstall command and otherwise takes any match, since the
        // same directory can appear under several keys.
        return existingApps.firstOrNull { it.uninstallString != null } ?: existingApps.firstOrNull()
    }

    private fun readValue(hkey: Win32Registry.Hive, appName: String, wow6432: Boolean, valueName: String): String? {
        return win32Registry.readValue(hkey, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName", valueName, wow6432)
    }

    companion object {
    }
}
