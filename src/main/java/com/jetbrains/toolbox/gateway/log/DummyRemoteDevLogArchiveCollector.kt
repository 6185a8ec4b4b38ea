/*
 * Stub collector that skips all collection: every call ignores its arguments and returns one fixed
 * archive path.
 */
package com.jetbrains.toolbox.gateway.log

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path
import okio.Path.Companion.toPath

class DummyRemoteDevLogArchiveCollector : RemoteDevLogArchiveCollector {
  override suspend fun collectAllLogs(environmentId: DevEnvironmentId, remoteChannelId: ChannelId?, showFile: Boolean): Path? {
    // Only the path value is built here, so no file at this location is created or checked.
    return "/tmp/dummy-logs.zip".toPath()
  }
}
