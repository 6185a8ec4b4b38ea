/*
 * Serves one connected client by reading its recent-projects requests and routing each to the
 * matching handler operation. Opening and cancelling share the client's map of in-progress
 * openings, keyed by ProjectId.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.jetbrains.toolbox.tools.model.ProjectId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

private suspend fun RecentProjectsHandler.handleRequests(
  client: TypedWebsocketClient<RecentProjectsRequest, RecentProjectsResponse>,
  clientOpeningProjects: ConcurrentHashMap<ProjectId, Deferred<RecentProjectsResponse.OpenProjectError>>,
  clientScope: CoroutineScope
) {
  // Runs until the client's incoming message channel ends, and handles requests in the order they
  // arrive.
  for (request in client.incomingMessages) {
    // Each raw request id is wrapped in a ProjectId, so the open and cancel branches key the
    // shared map the same way.
    when (request) {
      is RecentProjectsRequest.OpenProject -> connectedOpenProject(
        clientOpeningProjects,
        this@handleRequests,
        clientScope,
        client,
        ProjectId(request.id)
      )
      is RecentProjectsRequest.CancelProjectOpening -> connectedCancelProjectOpening(
        clientOpeningProjects,
        ProjectId(request.id)
      )
      is RecentProjectsRequest.RemoveFromRecent -> hideProject(ProjectId(request.id))
      is RecentProjectsRequest.InvokeAction -> {
        actionsRunner.runAction(request)
      }
    }
  }
}
