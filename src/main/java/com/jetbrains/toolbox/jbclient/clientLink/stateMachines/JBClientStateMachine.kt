/*
 * Builds the transition table for one client's lifecycle, starting in LaunchPending. Each state
 * block lists the events it accepts, and each handler maps the current state and the event to the
 * next state. A handler that returns source keeps the state as it is, so that event is accepted
 * without any effect. From Connected, a restart goes either to AwaitingSelfRestart or to
 * LegacyRestart. LegacyRestart returns to LaunchPending only after both a process exit and a join
 * link update.
 */
package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

import com.jetbrains.toolbox.common.StateMachine

internal fun clientStateMachine(): StateMachine<JBClientState, JBClientEvent, JBClientEvent, JBClientEvent> =
    StateMachine.Builder<JBClientState, JBClientEvent, JBClientEvent, JBClientEvent>(
        JBClientState.LaunchPending,
        JBClientEvent::class
    ).apply {
        // AwaitingConnection state - waiting for a new connection
        state(JBClientState.AwaitingConnection::class) {
            // Passes false, while a connection that arrives during AwaitingSelfRestart passes
            // true.
            on(JBClientEvent.NewConnection::class) { source, _ ->
                JBClientState.Connected(false)
            }

            on(JBClientEvent.Termination::class) { _, termination ->
                JBClientState.Terminated(termination.fromClient)
            }

            // An exit of the client process while waiting for a connection is recorded as
            // Terminated(true), the same flag that a client-side Termination carries.
            on(JBClientEvent.ProcessTerminated::class) { source, _ ->
                JBClientState.Terminated(true)
            }

            on(JBClientEvent.JoinLinkUpdated::class) { source, _ ->
                source
            }
        }

        // LaunchPending state - waiting for the client process to be launched
        state(JBClientState.LaunchPending::class) {
            on(JBClientEvent.NewConnection::class) { source, _ ->
                JBClientState.Connected(false)
            }

            // Only this state handles ProcessLaunched, so the launch step happens once per pass
            // through LaunchPending.
            on(JBClientEvent.ProcessLaunched::class) { source, _ ->
                JBClientState.AwaitingConnection
            }

            on(JBClientEvent.Termination::class) { _, termination ->
                JBClientState.Terminated(termination.fromClient)
            }

            on(JBClientEvent.JoinLinkUpdated::class) { source, _ ->
                source
            }
        }

        // AwaitingSelfRestart state - waiting for self restart
        state(JBClientState.AwaitingSelfRestart::class) {
            on(JBClientEvent.NewConnection::class) { source, _ ->
                JBClientState.Connected(true)
            }

            // The client ends its own session as part of a self restart, so a client-side
            // termination is expected and the state holds. Any other termination ends the client.
            on(JBClientEvent.Termination::class) { source, termination ->
                if (termination.fromClient) {
                    source
                } else {
                    JBClientState.Terminated(false)
                }
            }

            on(JBClientEvent.ProcessTerminated::class) { source, _ ->
                source
            }

            on(JBClientEvent.JoinLinkUpdated::class) { source, _ ->
                source
            }
        }

        // LegacyRestart state - we are performing a full restart procedure
        state(JBClientState.LegacyRestart::class) {
            // The arguments are the pending needs, new link first and process exit second. For
            // example, LegacyRestart(true, true) becomes (true, false) here, and the following
            // JoinLinkUpdated finds no process exit pending and moves to LaunchPending. If the
            // events arrive in the other order, the result is the same.
            on(JBClientEvent.ProcessTerminated::class) { source, _ ->
                if (source.needsNewLink) JBClientState.LegacyRestart(true, false) else JBClientState.LaunchPending
            }

            on(JBClientEvent.JoinLinkUpdated::class) { source, _ ->
                if (source.needsProcessTermination) JBClientState.LegacyRestart(false, true) else JBClientState.LaunchPending
            }

            on(JBClientEvent.Termination::class) { source, termination ->
                if (termination.fromClient) {
                    source
                } else {
                    JBClientState.Terminated(false)
                }
            }
        }

        // The client is connected
        state(JBClientState.Connected::class) {
            // With shouldHandle set, the restart waits for both a process exit and a new join
            // link. Otherwise the state just waits for the client to reconnect.
            on(JBClientEvent.RequestedRestart::class) { _, requestedRestart ->
                if (requestedRestart.shouldHandle) JBClientState.LegacyRestart(true, true) else JBClientState.AwaitingConnection
            }

            on(JBClientEvent.SelfRestartNotification::class) { source, _ ->
                JBClientState.AwaitingSelfRestart
            }

            on(JBClientEvent.ProcessTerminated::class) { source, _ ->
                JBClientState.Terminated(true)
            }

            // Only the variant created with true changes here, becoming Connected(false). Any
            // other Connected state ignores the event.
            on(JBClientEvent.ReceivedClientPid::class) { source, _ ->
                if (source.expectingPid) JBClientState.Connected(false) else source
            }

            on(JBClientEvent.NewConnection::class) { source, _ ->
                source
            }

            on(JBClientEvent.JoinLinkUpdated::class) { source, _ ->
                source
            }

            on(JBClientEvent.Termination::class) { _, it ->
                JBClientState.Terminated(it.fromClient)
            }
        }

        // The client is terminated; further termination events keep this state
        state(JBClientState.Terminated::class) {
            // Terminated accepts only termination events, and each of them leaves the state as it
            // is.
            on(JBClientEvent.ProcessTerminated::class) { source, _ ->
                source
            }

            on(JBClientEvent.Termination::class) { source, _ ->
                source
            }
        }
    }.build()
