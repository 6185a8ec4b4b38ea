/*
 * Feeds events to clientStateMachine one at a time and reads machine.state.value after each step.
 * The steps check the transitions from launch and connection through a legacy restart, then
 * relaunch and termination.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientState
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.clientStateMachine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The thin client's connection life cycle; a legacy restart waits for both the old process to end and a new join link. */
class JBClientStateMachineTest {
  @Test
  fun `legacy restart relaunches after process exit and new link`() {
    val machine = clientStateMachine()
    machine.process(JBClientEvent.ProcessLaunched)
    machine.process(JBClientEvent.NewConnection)
    assertEquals(JBClientState.Connected(false), machine.state.value)
    // shouldHandle = true starts a legacy restart, which then needs both the process to end and a
    // new link.
    machine.process(JBClientEvent.RequestedRestart(shouldHandle = true))
    machine.process(JBClientEvent.ProcessTerminated)
    // After ProcessTerminated, only the new link is still owed.
    assertEquals(JBClientState.LegacyRestart(needsNewLink = true, needsProcessTermination = false), machine.state.value)
    machine.process(JBClientEvent.JoinLinkUpdated)
    // Once both conditions hold, the machine moves to LaunchPending.
    assertEquals(JBClientState.LaunchPending, machine.state.value)
    machine.process(JBClientEvent.Termination(fromClient = true))
    // Terminated keeps the event's fromClient flag.
    assertEquals(JBClientState.Terminated(true), machine.state.value)
  }
}
