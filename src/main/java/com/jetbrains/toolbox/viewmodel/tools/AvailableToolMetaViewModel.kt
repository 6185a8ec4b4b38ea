package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.viewmodel.DistributionId
import kotlinx.coroutines.flow.StateFlow

/**
 * View model that represents a specific tool with an option to install it. If the tool has multiple versions, it
 * provides a sub-model for selecting the version.
 */
interface AvailableToolMetaViewModel {
  /**
   * Combines information about the tool on a higher level
   */
  val state: StateFlow<AvailableToolMetaViewState>

  /**
   * View model for selecting the version of the tool.
   */
  val toolVersionsViewModel: ToolVersionsViewModel

  /**
   * Installs the given [distributionId].
   */
  fun install(distributionId: DistributionId)

  /**
   * Takes the tool's ApplicationType, not a DistributionId, so it targets the tool rather than the
   * version passed to install.
   */
  fun cancelInstallation(toolId: ApplicationType)

  fun explored()
}
