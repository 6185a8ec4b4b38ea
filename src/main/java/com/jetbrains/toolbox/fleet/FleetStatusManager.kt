/*
 * Manages FleetStatus values keyed by ChannelId through ToolStatusManager, and adds a suspending
 * call that opens a URI and returns a Boolean.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.model.ChannelId
import java.net.URI

interface FleetStatusManager : ToolStatusManager<ChannelId, FleetStatus> {
  suspend fun openUri(uri: URI): Boolean
}
