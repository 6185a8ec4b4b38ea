package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.tools.model.FailedUpdate
import kotlinx.serialization.Serializable

@Serializable
data class ChangeOptionsDescriptionDto(
  val update: AvailableToolBuildDto?,
  val skippedUpdate: AvailableToolBuildDto?,
  val downgrade: AvailableToolBuildDto?,
  val status: ChangeOptionsStatusDto,
  val failedUpdate: FailedUpdate?,
) : ContainsDataId {
  /**
   * Only the three build fields contribute ids; status and failedUpdate add none. The set is
   * computed once, when the object is constructed.
   */
  override val allDataIds: Set<DataIdDto> =
    collectDataIdsFrom(update, skippedUpdate, downgrade)
}
