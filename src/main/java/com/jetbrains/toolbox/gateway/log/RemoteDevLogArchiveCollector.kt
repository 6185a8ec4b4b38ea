/*
 * Declares one suspending operation that takes an environment id, an optional channel id and a
 * showFile flag (default true) and returns a nullable okio Path.
 */
package com.jetbrains.toolbox.gateway.log

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

interface RemoteDevLogArchiveCollector {

  suspend fun collectAllLogs(
    environmentId: DevEnvironmentId,
    remoteChannelId: ChannelId?,
    showFile: Boolean = true,
  ): Path?
}
