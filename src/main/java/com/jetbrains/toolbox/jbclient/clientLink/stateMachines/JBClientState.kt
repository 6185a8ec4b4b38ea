/*
 * States of the client link, from awaiting a connection through launch, restart and connection to
 * termination, where three states carry boolean flags refining them.
 */
package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

internal sealed interface JBClientState {
  data object AwaitingConnection : JBClientState
  data object LaunchPending : JBClientState
  data object AwaitingSelfRestart : JBClientState
  data class LegacyRestart(val needsNewLink: Boolean, val needsProcessTermination: Boolean) : JBClientState
  data class Connected(val expectingPid: Boolean) : JBClientState
  data class Terminated(val fromClient: Boolean) : JBClientState
}
