/*
 * The status a remote IDE backend reports about itself: process and version details, state flags,
 * three optional links and an optional list of open projects.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/** The status a remote IDE backend reports about itself, with its open projects. */
@Serializable
data class UnattendedHostStatusDto(
  val appPid: Long,
  val appVersion: String,
  val runtimeVersion: String,
  val unattendedMode: Boolean,
  val backendUnresponsive: Boolean,
  val modalDialogIsOpened: Boolean,
  val idePath: String,
  val joinLink: String?,
  val httpLink: String?,
  val gatewayLink: String?,
  val projects: List<ProjectDto>? = null,
) {
  /**
   * One open project; its joinLink is separate from the host-level one, and both may be null.
   */
  @Serializable
  data class ProjectDto(
    val projectName: String,
    val projectPath: String,
    val joinLink: String?,
    val controllerConnected: Boolean,
    val secondsSinceLastControllerActivity: Long,
    val backgroundTasksRunning: Boolean,
  )
}
