/*
 * Events that drive the client link through its lifecycle: process launch and termination, new
 * connections, restart requests, join-link updates, pid receipt and termination, two of them
 * carrying a boolean flag.
 */
package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

internal sealed interface JBClientEvent {
  data object ProcessLaunched : JBClientEvent
  data object NewConnection : JBClientEvent
  data class RequestedRestart(val shouldHandle: Boolean) : JBClientEvent
  data object ProcessTerminated : JBClientEvent
  data object JoinLinkUpdated : JBClientEvent
  data object SelfRestartNotification : JBClientEvent
  data object ReceivedClientPid : JBClientEvent
  data class Termination(val fromClient: Boolean) : JBClientEvent
}
