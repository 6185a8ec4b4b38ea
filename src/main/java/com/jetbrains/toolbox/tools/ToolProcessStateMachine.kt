/*
 * Tracks one tool process from before it exists through start-up, status reporting and shutdown to
 * termination, as a table of per-state transitions. Each state block lists the events that state
 * accepts, and each handler builds the next state from the current state and the event. Pid,
 * channel id, connection and remote-dev status are carried forward by hand at each transition. The
 * three entry paths (launch, connection discovery and status discovery) all reach ProcExists on
 * Attach. From ProcExists, Status events move between ToolActive and ToolError, Shutdown leads to
 * Exiting, and Exit leads to Terminated.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Attach
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Discover
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.DiscoverViaStatus
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Exit
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Failure
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.InjectChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Launch
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Multiqueueable
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Queueable
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Request.Shutdown
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Status
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.StatusTimeout
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.collections.emptySet

/**
 * Every call starts a new Builder, so each caller gets its own machine starting in NoProcess.
 * Multiqueueable::class is passed to the builder as the class for multi-queueable events.
 */
fun toolProcessStateMachine(): StateMachine<ToolProcessState, ToolProcessEvent, Queueable, Multiqueueable> = StateMachine.Builder<ToolProcessState, ToolProcessEvent, Queueable, Multiqueueable>(
        initialState = ToolProcessState.NoProcess,
        multiQueueableEventClass = Multiqueueable::class
).apply {
    // None of the three exits from NoProcess carries a pid yet. The pid is first stored when
    // Attach moves the machine into ProcExists.
    state<ToolProcessState.NoProcess> {
        // Launching keeps every launch parameter from the event. Of these, only channelId is read
        // by the transitions here: Attach copies it into ProcExists.
        on<Launch> { _, event ->
            ToolProcessState.Launching(
                    event.channelId,
                    event.projectPath,
                    event.runAs,
                    event.launchArguments,
                    event.handleOut,
                    event.handleErr,
                    event.toolParametersOverride
            )
        }
        on<Discover> { _, event ->
            ToolProcessState.Discovering(event.connection)
        }
        on<DiscoverViaStatus> { _, event ->
            ToolProcessState.DiscoveringViaStatus(event.channelId, event.pid)
        }
    }
    // A Failure before Attach ends directly in Terminated in this state and in both discovery
    // states.
    state<ToolProcessState.Launching> {
        // The channel id fixed at launch wins, and any channel id on the Attach event is ignored.
        // Connection and remote-dev status start as null.
        on<Attach> { state, event ->
            ToolProcessState.ProcExists(event.pid, state.channelId, null, null)
        }
        on<Failure> { _, _ ->
            ToolProcessState.Terminated
        }
    }
    state<ToolProcessState.Discovering> {
        // Here the channel id comes from the Attach event, while the connection found during
        // discovery is kept.
        on<Attach> { state, event ->
            ToolProcessState.ProcExists(event.pid, event.channelId, state.connection, null)
        }
        on<Failure> { _, _ ->
            ToolProcessState.Terminated
        }
    }
    state<ToolProcessState.DiscoveringViaStatus> {
        // The channel id and pid recorded while discovering are dropped. Both are taken from
        // Attach instead, and no connection is known yet.
        on<Attach> { _, event ->
            ToolProcessState.ProcExists(event.pid, event.channelId, null, null)
        }
        on<Failure> { _, _ ->
            ToolProcessState.Terminated
        }
    }
    // ProcExists holds a known pid with no status result yet. StatusTimeout returns the same
    // state. The first Status picks ToolActive or ToolError according to the process state it
    // reports.
    state<ToolProcessState.ProcExists> {
        // Only the connection is replaced. Pid, channel id and remote-dev status stay as they
        // were.
        on<Discover> { state, event ->
            state.copy(connection = event.connection)
        }
        on<StatusTimeout> { state, _ ->
            state
        }
        on<Status> { state, event ->
            when (event.state) {
                is ToolProcessEvent.Status.ProcState.Ok ->
                    ToolProcessState.ToolActive(
                            state.pid,
                            state.channelId,
                            state.connection,
                            event.projects,
                            event.remoteDevStatus
                    )
                is ToolProcessEvent.Status.ProcState.Error ->
                    ToolProcessState.ToolError(
                            state.pid,
                            state.channelId,
                            state.connection,
                            event.projects,
                            event.remoteDevStatus
                    )
            }
        }
        on<InjectChannelId> { state, message ->
            state.copy(channelId = message.channelId)
        }
        on<Shutdown> { state, event ->
            ToolProcessState.Exiting(
                    state.pid,
                    event.forced,
                    state.channelId
            )
        }
        on<Exit> { _, _ ->
            ToolProcessState.Terminated
        }
    }
    // A StatusTimeout or Discover demotes ToolActive to ProcExists. This keeps remoteDevStatus but
    // drops the projects list, so after a timeout the projects are known again only when the next
    // Status arrives.
    state<ToolProcessState.ToolActive> {
        // A new connection also counts as unconfirmed: the state falls back to ProcExists until a
        // Status reports again.
        on<Discover> { state, event ->
            ToolProcessState.ProcExists(
                    state.pid,
                    state.channelId,
                    event.connection,
                    state.remoteDevStatus
            )
        }
        on<StatusTimeout> { state, _ ->
            ToolProcessState.ProcExists(
                    state.pid,
                    state.channelId,
                    state.connection,
                    state.remoteDevStatus
            )
        }
        on<Status> { state, event ->
            when (event.state) {
                is ToolProcessEvent.Status.ProcState.Ok ->
                    state.copy(
                            projects = event.projects,
                            remoteDevStatus = event.remoteDevStatus
                    )
                is ToolProcessEvent.Status.ProcState.Error ->
                    ToolProcessState.ToolError(
                            state.pid,
                            state.channelId,
                            state.connection,
                            event.projects,
                            event.remoteDevStatus
                    )
            }
        }
        on<InjectChannelId> { state, message ->
            state.copy(channelId = message.channelId)
        }
        on<Shutdown> { state, event ->
            ToolProcessState.Exiting(
                    state.pid,
                    event.forced,
                    state.channelId
            )
        }
        on<Exit> { _, _ ->
            ToolProcessState.Terminated
        }
    }
    // ToolError mirrors ToolActive with the two status outcomes swapped. An Error status refreshes
    // projects and remote-dev status in place. An Ok status promotes the state to ToolActive with
    // the event's data.
    state<ToolProcessState.ToolError> {
        on<Discover> { state, event ->
            ToolProcessState.ProcExists(
                    state.pid,
                    state.channelId,
                    event.connection,
                    state.remoteDevStatus
            )
        }
        on<StatusTimeout> { state, _ ->
            ToolProcessState.ProcExists(
                    state.pid,
                    state.channelId,
                    state.connection,
                    state.remoteDevStatus
            )
        }
        on<Status> { state, event ->
            when (event.state) {
                is ToolProcessEvent.Status.ProcState.Ok ->
                    ToolProcessState.ToolActive(
                            state.pid,
                            state.channelId,
                            state.connection,
                            event.projects,
                            event.remoteDevStatus
                    )
                is ToolProcessEvent.Status.ProcState.Error ->
                    state.copy(
                            projects = event.projects,
                            remoteDevStatus = event.remoteDevStatus
                    )
            }
        }
        on<InjectChannelId> { state, message ->
            state.copy(channelId = message.channelId)
        }
        on<Shutdown> { state, event ->
            ToolProcessState.Exiting(
                    state.pid,
                    event.forced,
                    state.channelId
            )
        }
        on<Exit> { _, _ ->
            ToolProcessState.Terminated
        }
    }
    // Exiting keeps only pid, the forced flag and channel id. The connection, projects and
    // remote-dev status held before Shutdown are not kept.
    state<ToolProcessState.Exiting> {
        // A Failure while exiting returns the process to ToolError with no connection, an empty
        // project set and null remote-dev status. From there, a later Ok status can reach
        // ToolActive again, or a new Shutdown can be issued.
        on<Exit> { state, event ->
            ToolProcessState.Terminated
        }
        on<Failure> { state, event ->
            ToolProcessState.ToolError(state.pid, state.channelId, null, emptySet(), null)
        }
    }
}.build()
