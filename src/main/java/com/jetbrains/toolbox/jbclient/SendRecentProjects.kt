/*
 * Logs how many entries there are, then sends a single RecentProjects response to the client.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import org.tinylog.kotlin.Logger

private suspend fun sendRecentProjects(
  client: TypedWebsocketClient<RecentProjectsRequest, RecentProjectsResponse>,
  recentProjects: List<RecentProjectWithAppType>
) {
  Logger.info { "Sending the recent projects: ${recentProjects.size} items" }
  client.send(
    RecentProjectsResponse.RecentProjects(recentProjects.map {
      // Only the project of each entry goes out. The list keeps its order and size, and the app
      // type is dropped.
      it.project
    })
  )
}
