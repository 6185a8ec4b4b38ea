/*
 * Closes the recent-projects websocket connection by calling the client's own close.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse

private suspend fun closeClient(client: TypedWebsocketClient<RecentProjectsRequest, RecentProjectsResponse>) {
  client.close()
}
