package com.jetbrains.toolbox.interop

/**
 * Describes whether the executable is run as the current user or as an administrator.
 */
enum class RunAsMode {
  RunAsUser,
  RunAsAdministrator
}
