/*
 * Defines the messages of the recent-projects service. Each request names a project by id.
 * Responses either carry the full project list or report how a project opening is going.
 * RecentProjectsMetaInfo encodes both sealed hierarchies with the default Json, where each message
 * is tagged by its class.
 */
package com.intellij.station.comms.common.recents

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import com.intellij.station.comms.common.utils.Image
import kotlinx.serialization.Serializable

/** The station websocket service over which a connected IDE shows, opens and hides the remote recent projects. */
@Serializable
sealed interface RecentProjectsRequest {
  @Serializable
  data class OpenProject(val projectId: String) : RecentProjectsRequest

  @Serializable
  data class CancelProjectOpening(val projectId: String) : RecentProjectsRequest

  @Serializable
  data class HideProject(val projectId: String?) : RecentProjectsRequest

  /** Runs the action [actionId] offered with the project [id]. */
  @Serializable
  data class InvokeAction(val id: String, val actionId: String) : RecentProjectsRequest
}

@Serializable
sealed interface RecentProjectsResponse {
  /**
   * Action, ProjectIcon, HostStatus, ConnectionData and RecentProject are not
   * RecentProjectsResponse subtypes, so they appear only nested inside RecentProjectsChanged or
   * OpenProjectError and are never sent on their own.
   */
  @Serializable
  data class Action(val id: String, val text: String, val shouldClose: Boolean)

  @Serializable
  data class ProjectIcon(val darkIcon: Image?, val lightIcon: Image?)

  @Serializable
  data class HostStatus(val hostReachable: Boolean, val reason: String?, val provisioningMessage: String?)

  @Serializable
  data class ConnectionData(val targetProviderId: String, val environmentId: String, val targetIDECode: String)

  /**
   * Every nullable field has no default, so a sender must still write it, even as null.
   */
  @Serializable
  data class RecentProject(
    val projectId: String,
    val projectName: String,
    val projectLocation: String?,
    val environmentLabel: String?,
    val environmentName: String?,
    val branchName: String?,
    val description: String?,
    val icon: ProjectIcon?,
    val providerIcon: Image?,
    val lastModified: Long?,
    val connectionData: ConnectionData?,
    val isOpen: Boolean,
    val hostStatus: HostStatus,
    val actions: List<Action>,
  )

  @Serializable
  data class RecentProjectsChanged(val projects: List<RecentProject>) : RecentProjectsResponse {
    companion object {
      /**
       * toList copies the given list, so later changes to a mutable source list do not reach the
       * message.
       */
      fun create(projects: List<RecentProject>): RecentProjectsChanged = RecentProjectsChanged(projects.toList())
    }
  }

  @Serializable
  data class OpenProjectInProgress(val projectId: String) : RecentProjectsResponse

  @Serializable
  data class OpenProjectSucceeded(val projectId: String) : RecentProjectsResponse

  /**
   * If actions is missing from a decoded message, it defaults to an empty list.
   */
  @Serializable
  data class OpenProjectError(
    val projectId: String,
    val errorLocalize: String,
    val errorLabel: String,
    val actions: List<Action> = emptyList(),
  ) : RecentProjectsResponse

  companion object {
    /** An action entry the IDE shows as a separator between the actions around it. */
    val SEPARATOR_ACTION: Action = Action(id = "separator", text = "", shouldClose = false)
  }
}

object RecentProjectsMetaInfo : KotlinServiceMetaInfo<RecentProjectsRequest, RecentProjectsResponse>(
  RecentProjectsRequest.serializer(), RecentProjectsResponse.serializer()
) {
  /**
   * The IDE side and the Station side must use the same path.
   */
  override val endpoint: String get() = "/ide/recentProjects"
}
