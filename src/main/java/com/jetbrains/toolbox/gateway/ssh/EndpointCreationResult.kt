/*
 * Result of EndpointFactory.create turning a connection string into an endpoint.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlinx.serialization.Serializable

@Serializable
sealed interface EndpointCreationResult {

  /**
   * ignoredOptions lists parsed option keys missing from SupportedSshOptions.options.
   */
  data class Success(
    val connectionInfo: Endpoint,
    val ignoredOptions: List<String>,
  ) : EndpointCreationResult

  data class Failure(val reason: String) : EndpointCreationResult

}
