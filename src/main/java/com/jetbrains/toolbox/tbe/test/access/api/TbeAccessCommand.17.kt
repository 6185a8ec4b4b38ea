package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.serialization.Serializable

@Serializable
sealed class TbeAccessCommand {
  /**
   * Update the Toolbox app with the given update filter
   */
  @Serializable
  data class UpdateToolbox(
    val feedSource: ToolFeedSource,
    val feedUrl: String,
    val updateFilter: UpdateFilter,
  ) : TbeAccessCommand()

  /**
   * Update the end user agreement
   */
  @Serializable
  data class UpdateUserAgreement(
    val agreement: TbeAccessCommandResult.EndUserAgreement,
  ) : TbeAccessCommand()
}
