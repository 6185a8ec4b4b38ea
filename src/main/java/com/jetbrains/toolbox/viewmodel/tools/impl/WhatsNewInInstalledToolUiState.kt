/*
 * Immutable UI snapshot of an installed tool's build: name, id, build number, optional release
 * notes, and an optional update footer with its visibility flag.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState

data class WhatsNewInInstalledToolUiState(
  val toolName: String,
  val toolId: ApplicationType,
  val build: BuildNumber,
  val whatsNew: WhatsNew?,
  val footer: ToolUpdateFooterViewState?,
  val displayFooter: Boolean
)
