/*
 * Shares one state flow of live process wrappers: each process's own coroutines add and remove
 * entries, and the query methods read them. A single collector of station connections starts or
 * cancels one follower per IDE connection. Each process runs in a child scope under the manager's
 * scope, so cancelling the manager stops every process's coroutines.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.tinylog.kotlin.Logger

/**
 * Runs one [toolProcessStateMachine] per tool process: every state it enters is handed to its
 * [ToolProcessStateWorker], and the event the worker returns is processed. An attached process is
 * watched until it exits; a terminated process leaves the list. An IDE that says hello on the station
 * is discovered (or handed to the process of its pid), and its statuses and their time-outs go in
 * as events until its connection leaves.
 */
class ToolProcessManagerImpl(
    private val coroutineScope: CoroutineScope,
    private val discoveryService: DiscoveryService,
    private val workers: ToolProcessStateWorkers,
) : AbstractToolProcessManager(coroutineScope) {
    /**
     * Live processes. start adds each one, and the Terminated branch removes it. update applies
     * changes atomically, so concurrent adds and removes don't lose entries.
     */
    private val processes = MutableStateFlow<Set<ToolProcessImpl>>(emptySet())
    /**
     * Its parent is the scope's Job, so cancelling that job cancels it and wakes awaitClosed with
     * a CancellationException.
     */
    private val closed = CompletableDeferred<Unit>(coroutineScope.coroutineContext[Job])

    init {
        coroutineScope.launch {
            // Holds one follower job per connection.
            val followed = mutableMapOf<IdeConnection, Job>()
            // Each emission is compared with followed. Connections that are gone have their
            // follower cancelled, new ones get a follower, and connections in both are left alone.
            // For example, followed {A, B} and the list [B, C] cancel A and launch C.
            discoveryService.connectionsFlow.collect { connections ->
                (followed.keys - connections.toSet()).forEach { followed.remove(it)?.cancel() }
                (connections - followed.keys).forEach { followed[it] = launch { follow(it) } }
            }
        }
    }

    private suspend fun follow(connection: IdeConnection) {
        // If a process with the IDE's pid is already known, it receives the Discover event and no
        // new process is started. A rejected event is dropped silently.
        val followedProcess = findByPid(Pid(connection.pid)) as ToolProcessImpl?
        followedProcess?.let { runCatching { it.machine.process(ToolProcessEvent.Discover(connection)) } }
        // Without such a process, a new one is started from the Discover event.
        val machine = (followedProcess ?: start(ToolProcessEvent.Discover(connection)) as ToolProcessImpl).machine
        // Status events are sent only once the machine has reached a running state.
        machine.state.first { it is ToolProcessState.RunningProcess }
        // collectLatest cancels the pending delay when a new status arrives, so StatusTimeout
        // fires only if no status follows within untilNextStatusMS. For example, with 5000 ms and
        // the next status after 3000 ms, no timeout is sent.
        discoveryService.ideStatus(connection).collectLatest { status ->
            val state = if (status.isUiThreadResponsive) ToolProcessEvent.Status.ProcState.Ok else ToolProcessEvent.Status.ProcState.Error
            runCatching { machine.process(ToolProcessEvent.Status(state, emptySet(), null)) }
            delay(status.untilNextStatusMS)
            runCatching { machine.process(ToolProcessEvent.StatusTimeout) }
        }
    }

    override suspend fun awaitClosed() {
        closed.await()
    }

    override suspend fun getProcesses(): StateFlow<Set<ToolProcess>> = processes

    /**
     * Each call builds a new state flow, shared eagerly in the manager's scope. It switches to a
     * fresh combine whenever the set changes and filters by each process's current channel.
     * combine over an empty list never emits, hence flowOf for an empty set. The initial value is
     * read from current states.
     */
    override suspend fun getProcessesForChannel(channelId: ChannelId): StateFlow<Set<ToolProcess>> =
        processes.flatMapLatest { all ->
            if (all.isEmpty()) flowOf(emptySet())
            else combine(all.map { p -> p.machine.state.mapState { p to it.channelIdOrNull } }) { states ->
                states.filter { it.second == channelId }.map { it.first }.toSet()
            }
        }.stateIn(coroutineScope, SharingStarted.Eagerly, processes.value.filter { it.machine.state.value.channelIdOrNull == channelId }.toSet())

    /**
     * Delegates to start with a Launch event built from the arguments.
     */
    override suspend fun launchTool(
        channelId: ChannelId,
        toolId: ApplicationType,
        projectPath: String?,
        launchArguments: List<String>?,
        runAsMode: RunAsMode?,
        runInSplitMode: Boolean?,
        stdoutHandler: ProcessOutputHandler?,
        stderrHandler: ProcessOutputHandler?,
        parameters: ToolParameters?,
    ): ToolProcess = start(
        ToolProcessEvent.Launch(channelId, projectPath, runAsMode, launchArguments, stdoutHandler, stderrHandler, parameters)
    )

    /** Starts following a process that begins with [initial] (a launch or a discovery). */
    fun start(initial: ToolProcessEvent): ToolProcess {
        val machine = toolProcessStateMachine()
        val process = ToolProcessImpl(machine)
        // The SupervisorJob's parent is the manager's job, so cancelling the manager cancels this
        // process's coroutines. scope.cancel below ends only this process's coroutines.
        val scope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext[Job]))
        // Added before the initial event, so the process is listed while its first state is being
        // handled.
        processes.update { it + process }
        scope.launch {
            // For each Attach transition, a watcher waits for the OS process to exit and then
            // feeds Exit with that pid. Exit is ignored if the machine no longer accepts it.
            machine.events.collect { transition ->
                val attach = transition.event as? ToolProcessEvent.Attach ?: return@collect
                scope.launch {
                    attach.processHandle.onExit().await()
                    runCatching { machine.process(ToolProcessEvent.Exit(attach.pid)) }
                }
            }
        }
        scope.launch {
            // collectLatest cancels a worker still running for a state that has since been left,
            // so only the current state's event is processed.
            machine.state.collectLatest { state ->
                if (state is ToolProcessState.Terminated) {
                    // On Terminated, the process leaves the set and its scope is cancelled, which
                    // stops this collector and any exit watcher.
                    processes.update { it - process }
                    scope.cancel()
                    return@collectLatest
                }
                // If a state has no worker, or its worker returns null, nothing is processed until
                // the next state.
                val event = workers.work(state) ?: return@collectLatest
                // yield is a cancellation point: if a new state has arrived meanwhile, the block
                // stops here and the stale event is not processed.
                yield()
                // The machine may reject the event with IllegalStateException once its state has
                // moved on; the event is then logged and dropped.
                try {
                    machine.process(event)
                } catch (e: IllegalStateException) {
                    Logger.info("Cannot process $event: ${e.message}, state has likely advanced already")
                }
            }
        }
        // The initial event is processed before returning, after both collectors are launched.
        machine.process(initial)
        return process
    }

    /**
     * Wraps one state machine. Status is derived from the machine's state, and shutdown goes
     * through the machine's queue instead of being processed directly.
     */
    internal class ToolProcessImpl(
        val machine: StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>,
    ) : ToolProcess {
        override suspend fun getStatus(): StateFlow<ToolStatus> = machine.state.mapState { ToolStatus.from(it) }
        override suspend fun getState(): StateFlow<ToolProcessState> = machine.state
        override suspend fun shutdown(force: Boolean) {
            machine.queue(ToolProcessEvent.Request.Shutdown(force))
        }
    }
}
