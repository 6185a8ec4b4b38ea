package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

/** Asks an IDE to bring its window (or the window of the given project) to the front. */
object RequestFocusMetaInfo : KotlinServiceMetaInfo<RequestFocusMetaInfo.FocusRequest, RequestFocusMetaInfo.FocusResponse>(
  FocusRequest.serializer(),
  FocusResponse.serializer(),
) {
  @Serializable
  data class FocusRequest(val focus: Boolean, val projectId: String? = null)

  @Serializable
  data class FocusResponse(val success: Boolean)

  override val endpoint: String get() = "/ide/focus"
}
