package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

/** Asks the Station for the path of its own latest log file. */
object RequestToolboxLogsMetaInfo : KotlinServiceMetaInfo<RequestToolboxLogsMetaInfo.RequestLogs, RequestToolboxLogsMetaInfo.LogsResponse>(
  RequestLogs.serializer(),
  LogsResponse.serializer(),
) {
  @Serializable
  class RequestLogs

  @Serializable
  data class LogsResponse(val logFilePath: String)

  override val endpoint: String get() = "/remoteDev/getLogs"
}
