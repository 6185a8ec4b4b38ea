/*
 * Declares the /remoteDev/collectLogs service. The request only says whether to show the archive
 * in a file browser. A Success answer carries the archive's path and whether it was shown.
 */
package com.intellij.station.comms.common.services.remoteDev

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A thin client asks Toolbox to collect the remote-development logs of its environment into an archive. */
object LogCollectionServiceMetaInfo : KotlinServiceMetaInfo<LogCollectionServiceMetaInfo.Request, LogCollectionServiceMetaInfo.Response>(
  Request.serializer(),
  Response.serializer(),
) {
  @Serializable
  data class Request(val showInFileBrowser: Boolean)

  /**
   * Each subtype is tagged in the JSON by its SerialName, for example "success" for Success, not
   * by its class name.
   */
  @Serializable
  sealed interface Response {
    @Serializable
    @SerialName("progress")
    data class IndeterminateProgress(val message: String) : Response

    @Serializable
    @SerialName("success")
    data class Success(val path: String, val shownInFileBrowser: Boolean) : Response

    @Serializable
    @SerialName("error")
    data class Error(val message: String) : Response
  }

  override val endpoint: String get() = "/remoteDev/collectLogs"
}
