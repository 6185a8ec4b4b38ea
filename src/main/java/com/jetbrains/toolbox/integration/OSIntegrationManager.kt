/*
 * Declares the platform-specific operations: install locations, launching Toolbox, opening logs,
 * paths and files, proxy settings, adding a location to the path, and the file manager's display
 * name.
 */
package com.jetbrains.toolbox.integration

import okio.Path

interface OSIntegrationManager {

  val installationPath: Path
  val applicationExecutable: Path
  val logFile: Path

  fun runToolboxApp(): Boolean

  fun openLogFile()

  fun openPath(path: Path)

  fun editFile(path: Path)

  fun openSystemProxySettings()

  fun addLocationToPath(path: Path): Boolean

  val fileManagerName: String
}
