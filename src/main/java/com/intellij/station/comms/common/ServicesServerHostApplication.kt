package com.intellij.station.comms.common

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.utils.StationConstants
import java.net.UnixDomainSocketAddress

/**
 * The Station server binds getBindAddress() and resolves each incoming endpoint through
 * getServiceForEndpoint.
 */
interface ServicesServerHostApplication {

  /** All endpoints this application exposes. */
  fun getKnownEndpoints(): List<String>

  /** The service implementation that handles requests for the given [endpoint], or null if unknown. */
  fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>?

  /** Address the Station server binds for this application. */
  fun getBindAddress(): UnixDomainSocketAddress

  /** Optional additional socket through which the server is reachable. */
  fun getAdditionalLinkAddress(): UnixDomainSocketAddress? = null

  companion object {
    private val dummy: ServicesServerHostApplication = object : ServicesServerHostApplication {
      override fun getKnownEndpoints(): List<String> = emptyList()
      // Narrowing the return type to Nothing? means this implementation always answers null, so no
      // endpoint resolves.
      override fun getServiceForEndpoint(endpoint: String): Nothing? = null
      // Binds to the shared Station address and exposes no endpoints.
      override fun getBindAddress(): UnixDomainSocketAddress = StationConstants.getStationAddress()
    }
  }
}
