package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

/** Hands a URL to a running IDE's protocol handler. */
@Serializable
data class IdeProtocolHandlerRequest(val url: String)

/** The IDE's answer: 0 means the URL was taken. */
@Serializable
data class IdeProtocolHandlerResponse(val exitCode: Int, val message: String? = null)

object IdeProtocolHandlerService : KotlinServiceMetaInfo<IdeProtocolHandlerRequest, IdeProtocolHandlerResponse>(
  IdeProtocolHandlerRequest.serializer(),
  IdeProtocolHandlerResponse.serializer(),
) {
  override val endpoint: String get() = "/ide/protocolHandler"
}
