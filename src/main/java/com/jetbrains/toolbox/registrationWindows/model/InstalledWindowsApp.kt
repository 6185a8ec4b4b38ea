package com.jetbrains.toolbox.registrationWindows.model

import com.jetbrains.toolbox.BuildNumber

import okio.Path

/**
 * A non-null managedByToolbox both marks the app as Toolbox-managed and gives its build.
 */
data class InstalledWindowsApp(
  val id: String,
  /** Build of the installation when it is managed by Toolbox, otherwise null. */
  val managedByToolbox: BuildNumber?,
  val installationDirectory: Path,
  val uninstallString: String?,
)
