package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import kotlinx.serialization.Serializable

/** A nested tool of a remote tool (an application action): its menu title, icon and command line. */
@Serializable
data class ChildToolDto(
  val title: String,
  val icon: DataIdDto.ImageIdDto?,
  val executable: String,
  val arguments: List<String>,
) : ContainsDataId {
  override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(icon)
}
