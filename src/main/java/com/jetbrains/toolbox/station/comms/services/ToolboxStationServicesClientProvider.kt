/*
 * Creates clients that send station service requests to an IDE over the Unix domain socket address
 * of its IdeConnection. All clients share the provider's Netty event loop group. Before each
 * request, a client waits for the discovery service to list a connection with the same ID, and
 * fails with StationServiceException if none appears.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.StationServiceException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import com.intellij.station.comms.common.netty.util.NettyThreadFactory
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import java.net.UnixDomainSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class ToolboxStationServicesClientProvider(
  private val scope: CoroutineScope,
  private val discoveryService: DiscoveryService,
) : StationServicesClientProvider {
  /**
   * Two threads handle the sockets of every client this provider creates.
   */
  private val group: EventLoopGroup = NioEventLoopGroup(2, NettyThreadFactory("Netty Station Client", AtomicInteger()))

  override fun clientFor(connection: IdeConnection): StationServicesClientToIde {
    return object :
      StationServicesClientBase(UnixDomainSocketAddress.of(connection.stationCommunicationAddress), group), StationServicesClientToIde {
      override val extraHeaders: Map<String, String>
        get() = emptyMap()
      override val ideConnection: IdeConnection
        get() = connection

      override suspend fun <Request, Response> request(metaInfo: ServiceMetaInfo<Request, Response>, request: Request): Response {
        // Runs before every request, so a request to an IDE that discovery no longer lists fails
        // instead of being sent.
        ensureConnectionExists()
        return super.request(metaInfo, request)
      }

      private suspend fun ensureConnectionExists() {
        // The limit is 10000 ms; withTimeoutOrNull yields null if no matching connection is
        // emitted within that time.
        val existingConnection = withTimeoutOrNull(10000) {
          // It's suspended as long as there is no alive connection; it might even be never triggered
          discoveryService.connectionsFlow
            .map { list -> list.find { it.connectionId == connection.connectionId } }
            .filterNotNull()
            .first()
        }

        if (existingConnection == null) {
          throw StationServiceException("IDE connection for ID ${connection.connectionId}/${connection.productCode}-${connection.toolVersion} is gone")
        }
      }
    }
  }

}
