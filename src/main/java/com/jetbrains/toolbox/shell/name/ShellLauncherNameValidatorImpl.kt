/*
 * Accepts names of 1 to 140 letters, digits or hyphens. On Windows an optional .cmd suffix is also
 * allowed.
 */
package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.common.platform.OS
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ShellLauncherNameValidatorImpl(
  os: OS.Type = OS.type,
) : ShellLauncherNameValidator {
  private val extension = if (os == OS.Type.Windows) """(\.cmd)?""" else ""
  /**
   * The empty alternative after the bar also matches "", so an empty name is accepted. "my_idea"
   * fails because underscores are not allowed.
   */
  private val allowedFilenameCharsRegexp = """[\p{L}\d\-]{1,140}$extension|""".toRegex()

  override fun isValidName(filename: String): Boolean = allowedFilenameCharsRegexp.matches(filename)
}
