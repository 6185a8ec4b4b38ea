/*
 * Contract for checking whether a proposed launcher file name is acceptable.
 */
package com.jetbrains.toolbox.shell.name

interface ShellLauncherNameValidator {
  fun isValidName(filename: String): Boolean
}
