/*
 * Models the result of checking a shell-scripts directory: either Valid or one of four Error
 * objects. Each error carries a short and a verbose localized message, plus a flag saying whether
 * it blocks.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

sealed class ShellLaunchersDirectoryValidationResults {
  sealed class Error(
    val message: LocalizableString,
    val verboseMessage: LocalizableString,
    val isBlocking: Boolean = true
  ) : ShellLaunchersDirectoryValidationResults()

  data object Valid : ShellLaunchersDirectoryValidationResults()

  data object NotExists : Error(
    trl("The specified directory does not exist"),
    trl("The specified shell scripts location does not exist")
  )

  data object NotDirectory : Error(
    trl("The specified path is not a directory"),
    trl("The specified shell scripts location is not a directory")
  )

  data object NotWritable : Error(
    trl("The specified directory is not writable"),
    trl("The specified shell scripts location is not writable")
  )

  /**
   * This is the only error that passes false for isBlocking, so a directory missing from PATH is
   * reported but not rejected.
   */
  data object NotInPath : Error(
    trl("Cannot find the specified directory in the system PATH"),
    trl("Cannot find the specified shell scripts location in the system PATH"),
    false
  )
}
