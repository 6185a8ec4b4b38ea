/*
 * Keeps one state flow of client progress per environment id in a concurrent map, created as
 * Absent by whichever of getProgress or updateProgress first touches that id. Readers can
 * therefore subscribe before any update arrives and then observe each later value for that id.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ClientProgressAggregator() {

  /**
   * Absent is the state every newly created flow starts in.
   */
  sealed interface ClientProgressStatus {
    data class Value(val value: Float) : ClientProgressStatus
    data object Indefinite : ClientProgressStatus
    data object Absent : ClientProgressStatus
  }

  private val _statuses = ConcurrentHashMap<DevEnvironmentId, MutableStateFlow<ClientProgressStatus>>()

  /**
   * Returns the progress of the environment with the given [devEnvironmentId].
   */
  fun getProgress(devEnvironmentId: DevEnvironmentId): StateFlow<ClientProgressStatus> = _statuses.getOrPut(devEnvironmentId) { MutableStateFlow(ClientProgressStatus.Absent) }

  /**
   * Updates the progress of the environment.
   */
  fun updateProgress(devEnvironmentId: DevEnvironmentId, progressStatus: ClientProgressStatus) {
    val status = _statuses.getOrPut(devEnvironmentId) { MutableStateFlow(ClientProgressStatus.Absent) }
    status.value = progressStatus
  }
}
