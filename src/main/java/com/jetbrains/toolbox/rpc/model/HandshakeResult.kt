/*
 * Models the outcomes of a version handshake as a closed set and turns each into a message. The
 * failing cases also implement the nested Failed marker, while Success and UserCancelled do not;
 * retrieveErrorMessage reads each case's version fields to build its text.
 */
package com.jetbrains.toolbox.rpc.model

import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider

sealed interface HandshakeResult {
  data object Success : HandshakeResult
  data class UpdateNeeded(val minimalVersion: AgentNetworkApiInfoProvider.VersionNumber) : HandshakeResult, Failed
  data object ServerWillUpdate : HandshakeResult, Failed
  /**
   * Within this type, redeploy only adds a trailing note to the message built in
   * retrieveErrorMessage.
   */
  data class ClientFailure(
    val localVersion: AgentNetworkApiInfoProvider.VersionNumber,
    val remoteVersion: AgentNetworkApiInfoProvider.VersionNumber,
    val redeploy: Boolean
  ) : HandshakeResult, Failed

  data class ServerFailure(
    val localVersion: AgentNetworkApiInfoProvider.VersionNumber,
    val minimalVersion: AgentNetworkApiInfoProvider.VersionNumber
  ) : HandshakeResult, Failed

  @Suppress("unused")
  data object UserCancelled: HandshakeResult

  data class Error(val errorMessage: String) : HandshakeResult, Failed

  /**
   * Lets callers match every failing outcome with one is-check.
   */
  sealed interface Failed : HandshakeResult

  fun retrieveErrorMessage(): String? {
    // Exhaustive over the sealed cases with no else branch, so a new subtype will not compile
    // until it gets a branch here; only Success yields null.
    return when (this) {
      is Error -> "Handshake failed with error: $errorMessage"
      is ClientFailure -> "Handshake failed because Toolbox Agent doesn't meet requirements. Remote side version: ${remoteVersion.toUserFriendlyString()}. Local side version: ${localVersion.toUserFriendlyString()} ${if (redeploy) "Requested server quit" else ""}"
      is ServerFailure -> "Handshake failed because Toolbox App doesn't meet requirements of remote side. Minimal required version: ${minimalVersion.toUserFriendlyString()}"
      ServerWillUpdate -> "Handshake needs to be restarted because remote side promised to update"
      is UpdateNeeded -> "Remote side asked for update to version greater or equal to ${minimalVersion.toUserFriendlyString()}"
      UserCancelled -> "User decided to cancel the connection"
      Success -> null
    }
  }
}
