package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

import com.jetbrains.toolbox.common.StateMachine

fun clientStateMachine(): StateMachine<JBClientState, JBClientEvent, JBClientEvent, JBClientEvent> =
    StateMachine.Builder<JBClientState, JBClientEvent, JBClientEvent, JBClientEvent>(
        JBClientState.LaunchPending,
        JBClientEvent::class
    ).apply {
        // AwaitingConnection state - waiting for a new connection
        state(JBClientState.AwaitingConnection::class) {
            on(JBClientEvent.NewConnection::class) {
                JBClientState.Connected(false)
            }

            on(JBClientEvent.Termination::class) { termination ->
                JBClientState.Terminated(termination.fromClient)
            }

            on(JBClientEvent.ProcessTerminated::class) {
                // A process exit counts as a termination from the client.
                JBClientState.Terminated(true)
            }

            on(JBClientEvent.JoinLinkUpdated::class) {
                this
            }
        }

        // LaunchPending state - waiting for the client process to be launched
        state(JBClientState.LaunchPending::class) {
            on(JBClientEvent.NewConnection::class) {
                JBClientState.Connected(false)
            }

            on(JBClientEvent.ProcessLaunched::class) {
                JBClientState.AwaitingConnection
            }

            on(JBClientEvent.Termination::class) { termination ->
                JBClientState.Terminated(termination.fromClient)
            }

            on(JBClientEvent.JoinLinkUpdated::class) {
                this
            }
        }

        // AwaitingSelfRestart state - waiting for self restart
        state(JBClientState.AwaitingSelfRestart::class) {
            on(JBClientEvent.NewConnection::class) {
                // Reconnecting after a self restart marks that a new client pid is expected.
                JBClientState.Connected(true)
            }

            on(JBClientEvent.Termination::class) { termination ->
                if (termination.fromClient) {
                    this
                } else {
                    JBClientState.Terminated(false)
                }
            }

            // The process exiting is part of a self restart, so it does not terminate here.
            on(JBClientEvent.ProcessTerminated::class) {
                this
            }

            on(JBClientEvent.JoinLinkUpdated::class) {
                this
            }
        }

        // LegacyRestart state - we are performing a full restart procedure
        state(JBClientState.LegacyRestart::class) {
            on(JBClientEvent.ProcessTerminated::class) {
                // A legacy restart waits for both the process exit and a new join link. Each event
                // clears its own need, and the second one to arrive moves to LaunchPending. For
                // example, LegacyRestart(true, true) becomes LegacyRestart(true, false) after
                // ProcessTerminated, then LaunchPending after JoinLinkUpdated.
                if (this.needsNewLink) JBClientState.LegacyRestart(true, false) else JBClientState.LaunchPending
            }

            on(JBClientEvent.JoinLinkUpdated::class) {
                if (this.needsProcessTermination) JBClientState.LegacyRestart(false, true) else JBClientState.LaunchPending
            }

            on(JBClientEvent.Termination::class) { termination ->
                if (termination.fromClient) {
                    this
                } else {
                    JBClientState.Terminated(false)
                }
            }
        }

        // The client is connected
        state(JBClientState.Connected::class) {
            on(JBClientEvent.RequestedRestart::class) { requestedRestart ->
                if (requestedRestart.shouldHandle) JBClientState.LegacyRestart(true, true) else JBClientState.AwaitingConnection
            }

            on(JBClientEvent.SelfRestartNotification::class) {
                JBClientState.AwaitingSelfRestart
            }

            on(JBClientEvent.ProcessTerminated::class) {
                JBClientState.Terminated(true)
            }

            on(JBClientEvent.ReceivedClientPid::class) {
                // A pid arriving after a self restart clears the expecting flag. Otherwise the pid
                // leaves the state unchanged.
                if (this.expectingPid) JBClientState.Connected(false) else this
            }

            on(JBClientEvent.NewConnection::class) {
                this
            }

            on(JBClientEvent.JoinLinkUpdated::class) {
                this
            }

            on(JBClientEvent.Termination::class) {
                JBClientState.Terminated(it.fromClient)
            }
        }

        // The client is terminated; further termination events keep this state
        state(JBClientState.Terminated::class) {
            on(JBClientEvent.ProcessTerminated::class) {
                this
            }

            on(JBClientEvent.Termination::class) {
                this
            }
        }
    }.build()
