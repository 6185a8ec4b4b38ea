package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** Asks the Station to show the project popup of the calling IDE at a screen position. */
@Serializable
data class ProjectPopupRequest(val positionX: Int, val positionY: Int)

object ProjectPopupService : KotlinServiceMetaInfo<ProjectPopupRequest, Unit>(ProjectPopupRequest.serializer(), Unit.serializer()) {
  override val endpoint: String get() = "/test/station/projectPopup"
}
