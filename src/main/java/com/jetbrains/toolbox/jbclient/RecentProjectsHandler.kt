package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.intellij.station.comms.common.utils.Image
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.image.resolve
import com.jetbrains.toolbox.tools.model.AvailableTools

/**
 * Null and UNKNOWN count as closed; PREPARING already counts as opened.
 */
internal fun ProjectStatus?.isOpened(): Boolean = when (this) {
  ProjectStatus.UNKNOWN, null, ProjectStatus.CLOSED, ProjectStatus.ERROR -> false
  ProjectStatus.PREPARING, ProjectStatus.WORKING, ProjectStatus.READY -> true
}

/**
 * A missing or unresolvable dark or light icon becomes null instead of failing the whole icon.
 */
private fun IconSet.toModel(): RecentProjectsResponse.ProjectIcon {
  return RecentProjectsResponse.ProjectIcon(
    darkIcon = dark?.resolve()?.toModel(),
    lightIcon = light?.resolve()?.toModel()
  )
}

fun ImageResource.toModel(): Image? {
  // Yields null when no image data is read.
  return readImageData(false)?.toModel()
}

fun ImageData.toModel(): Image {
  return Image(
    type = when (type) {
      ImageType.SVG -> com.intellij.station.comms.common.utils.ImageType.SVG
      ImageType.PNG -> com.intellij.station.comms.common.utils.ImageType.PNG
    },
    bytes = bytes,
  )
}

internal fun createHostStatus(agentState: AgentState?, launchMethod: LaunchMethod?): RecentProjectsResponse.HostStatus {
  // Without a launch method the host is reported unreachable, whatever the agent state.
  if (launchMethod == null) {
    return RecentProjectsResponse.HostStatus(hostReachable = false, reason = "No tool available", provisioningMessage = null)
  }
  // A null or non-standard agent state is reported as disconnected, never as an error.
  val standardState = agentState as? StandardAgentState ?: StandardAgentState.Disconnected
  return when (standardState) {
    // NoAgent is reported the same as Disconnected, with the host still reachable.
    StandardAgentState.NoAgent, StandardAgentState.Disconnected -> {
      RecentProjectsResponse.HostStatus(
        hostReachable = true,
        reason = "disconnected",
        provisioningMessage = null
      )
    }
    StandardAgentState.Connecting -> {
      RecentProjectsResponse.HostStatus(
        hostReachable = true,
        reason = null,
        provisioningMessage = "connecting..."
      )
    }
    StandardAgentState.Connected -> {
      RecentProjectsResponse.HostStatus(hostReachable = true, reason = null, provisioningMessage = null)
    }
    StandardAgentState.Error -> {
      RecentProjectsResponse.HostStatus(
        hostReachable = true,
        reason = "connection refused",
        provisioningMessage = null
      )
    }
  }
}

// Accepts only recent projects whose application type belongs to an installed tool of the given product
private fun allowedInCurrentIDEFilter(
  productCode: IntelliJProductCode,
  availableTools: AvailableTools,
): (RecentProjectWithAppType) -> Boolean {
  // The allowed application types are rebuilt from the tools map on every call, so once per
  // project checked.
  return { recent ->
    val allowedApplicationTypes = availableTools.tools
      .filterValues { it.tool.intelliJProperties?.productCode == productCode }
      .map { it.key }
    recent.applicationType in allowedApplicationTypes
  }
}
