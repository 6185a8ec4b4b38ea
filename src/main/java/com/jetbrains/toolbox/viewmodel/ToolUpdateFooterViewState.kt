/*
 * Immutable view state for a tool update footer: what's-new details, install progress and two
 * visibility flags.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

data class ToolUpdateFooterViewState(
  val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState,
  val installProgress: InstallProgressViewState,
  val displayProgress: Boolean,
  val displayWhatsNewLink: Boolean
)
