package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * State of an available tool.
 */
@ConsistentCopyVisibility
data class AvailableToolMetaViewState(
  private val toolId: ApplicationType,
  val toolName: String,
  val toolOverview: ToolOverviewViewState,
  val installFooter: ToolInstallFooterViewState?,
)
