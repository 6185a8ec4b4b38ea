/*
 * Outcome of checking an openable app: fully, partly or not registered.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

enum class OpenableAppRegistration {
  FULL,
  PARTIAL,
  NOT_REGISTERED_AT_ALL
}
