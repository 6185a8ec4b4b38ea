/*
 * Models two dialogs about the app's version: a restricted version with a deadline and a message,
 * or an unsupported version holding the minimum supported build.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.BuildNumber

import kotlinx.datetime.Instant

sealed class ToolboxVersionUpdateDialog {

  data class RestrictedVersion(
    val deadline: Instant,
    val message: String
  ) : ToolboxVersionUpdateDialog()

  data class UnsupportedVersion(
    private val minimumSupportedVersion: BuildNumber
  ) : ToolboxVersionUpdateDialog()

}
