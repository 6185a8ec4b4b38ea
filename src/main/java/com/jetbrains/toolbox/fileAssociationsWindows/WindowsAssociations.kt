/*
 * Contract for Windows file associations: register, check and remove an openable app by id; add,
 * check or remove a ProgID as an extension's handler; and notify the shell of changed
 * associations.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import okio.Path

interface WindowsAssociations {
  fun registerOpenableApp(appId: String, path: Path, extensions: List<String>?, name: String)

  fun checkOpenableApp(appId: String, path: Path, extensions: List<String>?, name: String): OpenableAppRegistration

  fun deregisterOpenableApp(appId: String)

  fun addAppToExtensionHandlers(progId: String, extension: String)

  fun checkExtensionHandler(progId: String, extension: String): Boolean

  fun removeAppFromExtensionHandlers(progId: String, extension: String)

  fun notifyShellAboutChangedAssociations()
}
