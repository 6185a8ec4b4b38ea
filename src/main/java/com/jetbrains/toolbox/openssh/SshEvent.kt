/*
 * Sealed set of authentication and askpass events; SshError extends it, so an exhaustive when over
 * SshEvent must also handle errors.
 */
package com.jetbrains.toolbox.openssh

sealed interface SshEvent {
  data object AuthenticationFailed: SshEvent
  data class AuthenticationStarted(val host: String, val user: String): SshEvent
  data object AuthenticationFinished: SshEvent
  data object AskpassRequested: SshEvent
}
