/*
 * Sealed set of SSH failures, each also an SshEvent so it can flow wherever events do; fixed
 * failures are singleton data objects, while the rest carry the host, key path or process output
 * involved.
 */
package com.jetbrains.toolbox.openssh

sealed interface SshError : SshEvent {
  data object HostUnreachable: SshError
  data class UnresolvedHostname(val hostname: String, val reason: String) : SshError
  data object ConnectionTimeout : SshError
  data object ConnectionRefused : SshError
  data object AuthenticationError : SshError
  data class TooWidePermissions(
    val keyPath : String
  ): SshError
  data class InaccessibleFile(
    val type: String,
    val path: String,
    val reason: String,
  ) : SshError
  /**
   * Unlike the other cases, its fields are var, so they can be reassigned after construction.
   */
  data class UnknownError(
    var exitCode: Int,
    var stdout: String,
    var stderr: String,
  ) : SshError
  data class HostKeyVerificationFailed(
    val host: String
  ) : SshError
  data class SshAgentConflict(
    val identityAgentPath: String,
    val sshAuthSock: String?,
  ) : SshError
  data object ForwardingProhibited : SshError
}
