/*
 * Finds pre-2017 Visual Studio installs by listing version keys under the machine registry in both
 * the WOW6432 and native views. Each version counts only when its InstallDir value points to an
 * existing folder that holds devenv.exe. For each such version it yields a base instance with an
 * empty hive, plus one instance per matching user hive key under the current user's registry.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import okio.FileSystem
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class VisualStudio2015MinusDetector(private val win32Registry: Win32Registry, private val fileSystem: FileSystem) : VisualStudioDetector {
  /**
   * Turns a registry version key into its release year for the display name; a key missing from
   * the map, such as 16.0, is shown as the raw key.
   */
  private val ourVsMarketingVersionsMap = mapOf(
    "8.0" to "2005",
    "9.0" to "2008",
    "10.0" to "2010",
    "11.0" to "2012",
    "12.0" to "2013",
    "14.0" to "2015",
    "15.0" to "2017")

  private val vsBaseRegPath = "SOFTWARE\\Microsoft\\VisualStudio"

  override fun detectVisualStudioInstances(): Set<VisualStudioInstance> {
    return buildSet {
      // The WOW6432 view is scanned first and the native view second, and results from both go
      // into one set.
      listOf(true, false).forEach { wow6432 ->
        win32Registry.listKeys(Win32Registry.Hive.HKLM, vsBaseRegPath, wow6432)
          .forEach { vsVersion ->
            addAll(detectAllInstances(vsVersion, wow6432))
          }
      }
    }
  }

  private fun detectAllInstances(vsVersion: String, wow6432: Boolean): Sequence<VisualStudioInstance> {
    val installDir = win32Registry.readValue(Win32Registry.Hive.HKLM, "$vsBaseRegPath\\$vsVersion", "InstallDir", wow6432)?.toPath()

    // A missing InstallDir value or a folder that is no longer on disk drops this version without
    // logging.
    if (installDir == null || !fileSystem.exists(installDir)) {
      return emptySequence()
    }

    val devenvExe = installDir / "devenv.exe"
    if (!fileSystem.exists(devenvExe)) {
      Logger.info("InstallDir for Visual Studio $installDir is present, but executable $devenvExe is missing")
      return emptySequence()
    }

    Logger.info("Detected Visual Studio version $vsVersion at $installDir")

    val marketingVersion = ourVsMarketingVersionsMap[vsVersion] ?: vsVersion

    val displayName = "Visual Studio $marketingVersion"
    val version = VisualStudioInstance(null, displayName, BuildNumber(vsVersion), "", devenvExe)

    val hives = win32Registry.listKeys(Win32Registry.Hive.HKCU, vsBaseRegPath, wow6432)
      .asSequence()
      .filter {
        // Remove any bare version keys like 9.0
        it != vsVersion && it.startsWith(vsVersion) && !it.startsWith("${vsVersion}_")
      }
      .map { it.removePrefix(vsVersion) }
      .onEach { Logger.info("Detected Visual Studio User Hive $it") }
      .map {
        VisualStudioInstance(null, displayName, BuildNumber(vsVersion), it, devenvExe)
      }

    // The base instance always comes first, and it is returned even when no hive keys match.
    return sequenceOf(version) + hives
  }
}
