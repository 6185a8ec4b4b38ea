/*
 * Answers an IDE's request for Toolbox logs with the path of the current Toolbox log file. The
 * request contents and the asking IDE are not used.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo.LogsResponse
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo.RequestLogs
import com.jetbrains.toolbox.getLogsDirectory

class LogFilesServiceHandler(
  discoveryService: DiscoveryService
) : StationRestServiceHandler<RequestLogs, LogsResponse>(discoveryService) {

  override val metaInfo: ServiceMetaInfo<RequestLogs, LogsResponse> = RequestToolboxLogsMetaInfo

  override suspend fun handle(request: RequestLogs, fromIde: IdeConnection): LogsResponse {
    // The canonical path turns the result into an absolute form, so the IDE gets a full path
    // whatever the working directory. The file is not checked for existence.
    val toolboxLog = getLogsDirectory().resolve("toolbox.latest.log").toFile().canonicalPath
    return LogsResponse(toolboxLog)
  }
}
