/*
 * Contract for talking to an IDE over the shared OkHttp client. Callers either fetch a reply from
 * an API path or post a notification to one. Either call may return null or throw
 * TooManyRequestsException.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance

import okhttp3.OkHttpClient

interface IntelliJResponseManager {
  val httpClient: OkHttpClient
  @Throws(TooManyRequestsException::class)
  suspend fun getDataFromIntelliJServer(
    toolInstance: ToolInstance,
    apiPath: String,
    testConnection: IdeConnection? = null,
  ): IntelliJNotificationApiResponse?

  @Throws(TooManyRequestsException::class)
  suspend fun postNotificationToIntelliJServer(
    toolInstance: ToolInstance,
    apiPath: String,
    notification: IntelliJApiNotification,
  ): IntelliJNotificationApiResponse?

  class TooManyRequestsException : Exception("Too Many Requests")
}
