/*
 * Defines the /ide/updates messages: the IDE asks for a check or an install, and the answer
 * reports no update or an update's state.
 */
package com.intellij.station.comms.common.updates

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

/** The station websocket service over which a connected IDE asks about and starts its own update. */
@Serializable
sealed interface IdeUpdatesRequest {
  @Serializable
  data object CheckForUpdates : IdeUpdatesRequest

  @Serializable
  data object InstallUpdate : IdeUpdatesRequest
}

/**
 * UpdateInfo is not a response itself; the three update states share it.
 */
@Serializable
data class UpdateInfo(val displayName: String, val version: String)

/**
 * These subtypes have no SerialName, so their JSON tag is the fully qualified class name, and
 * renaming or moving one breaks decoding on the other side.
 */
@Serializable
sealed interface IdeUpdatesResponse {
  @Serializable
  data object NoUpdates : IdeUpdatesResponse

  @Serializable
  data class UpdateAvailable(val update: UpdateInfo) : IdeUpdatesResponse

  @Serializable
  data class UpdateDownloading(val update: UpdateInfo) : IdeUpdatesResponse

  @Serializable
  data class UpdateReadyToInstall(val update: UpdateInfo) : IdeUpdatesResponse
}

object IdeUpdatesMetaInfo : KotlinServiceMetaInfo<IdeUpdatesRequest, IdeUpdatesResponse>(IdeUpdatesRequest.serializer(), IdeUpdatesResponse.serializer()) {
  override val endpoint: String get() = "/ide/updates"
}
