/*
 * Tracks IDEs that announce themselves and publishes both the current set of connections and each
 * IDE's latest status as Kotlin flows. newIde records a connection under its id, sends the station
 * hello through the IDE's message sink, and republishes the list. ideDisconnected removes the
 * connection and its status flow, then republishes. Status flows are created on first use by
 * either a subscriber or an update, so those calls may come in any order. Removal compares object
 * identity, so a newer connection that reuses an id is kept when a stale one leaves or fails.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.StationHello
import com.jetbrains.toolbox.BuildNumber
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

public class DefaultDiscoveryService(
  private val hostApplication: ServicesServerHostApplication,
  private val toolboxVersion: BuildNumber,
) : DiscoveryService {

  /**
   * Connection id to the connection and the sink for messages sent to it
   */
  private val ideConnections = ConcurrentHashMap<String, Pair<IdeConnection, suspend (DiscoveryMessage) -> Unit>>()

  private val ideStatuses = ConcurrentHashMap<String, MutableSharedFlow<IdeStatus>>()

  private val ideConnectionsFlow = MutableStateFlow<List<IdeConnection>>(emptyList())

  override val connectionsFlow: StateFlow<List<IdeConnection>> get() = ideConnectionsFlow

  /**
   * The single replay slot with DROP_OLDEST means tryEmit never fails and keeps only the newest
   * status. Late subscribers still receive that status.
   */
  private fun getOrCreateStatusFlow(connection: IdeConnection): MutableSharedFlow<IdeStatus> {
    return ideStatuses.getOrPut(connection.connectionId) {
      MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
      )
    }
  }

  override fun ideStatus(connection: IdeConnection): SharedFlow<IdeStatus> = getOrCreateStatusFlow(connection)

  internal suspend fun newIde(hello: IdeHello, messageSink: suspend (DiscoveryMessage) -> Unit): IdeConnection {
    val connection = IdeConnection(
      connectionId = hello.ideId,
      productCode = hello.productCode,
      toolVersion = hello.version,
      pid = hello.pid,
      stationCommunicationAddress = hello.stationSocketAddress,
      knownEndpoints = hello.knownEndpoints.toSet(),
      intelliJToolInformation = hello.intelliJToolInformation,
    )

    // put overwrites any earlier entry with the same id, so only the latest connection for each id
    // is listed.
    val previousConnection = ideConnections.put(connection.connectionId, connection to messageSink)
    Logger.info("New IDE discovered: ${connection.productCode}-${connection.toolVersion} pid ${connection.pid}")

    if (previousConnection != null) {
      Logger.info("This connection replaces the previous connection: $previousConnection")
    }

    try {
      messageSink(
        StationHello(
          protocolVersion = "1",
          toolBuild = toolboxVersion.toString(),
          knownEndpoints = hostApplication.getKnownEndpoints(),
        )
      )
    } catch (e: Throwable) {
      // If sending the hello fails, the registration is undone only when the entry is still this
      // instance. The error is then rethrown.
      ideConnections.compute(connection.connectionId) { _, old ->
        if (old?.first === connection) null else old
      }
      updateConnectedConnections()
      throw e
    }
    updateConnectedConnections()
    return connection
  }

  internal fun ideDisconnected(hello: IdeConnection) {
    Logger.info("IDE with id ${hello.connectionId} left")
    // Only drop the entry if it still belongs to this exact connection instance
    ideConnections.compute(hello.connectionId) { _, old ->
      if (old?.first === hello) {
        // The status flow is dropped along with the entry, so a later connection with this id
        // starts without the old replayed status.
        ideStatuses.remove(hello.connectionId)
        null
      } else old
    }
    updateConnectedConnections()
  }

  internal fun ideStatusUpdate(connection: IdeConnection, status: IdeStatus) {
    val statusFlow = getOrCreateStatusFlow(connection)
    statusFlow.tryEmit(status)
  }

  /**
   * Notifies the connection-flow collectors with the new active connections
   */
  @Synchronized
  private fun updateConnectedConnections() {
    // The lock keeps the snapshot and the publish together, so concurrent callers cannot publish
    // an older list after a newer one.
    val newConnections = ideConnections.values.map { it.first }
    Logger.info("Connected tools update: ${newConnections.joinToString()}")
    ideConnectionsFlow.value = newConnections
  }
}
