package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * This class provides default implementation for the methods that users of the [ToolProcessManager]
 * would commonly use. It keeps the [CoroutineScope] of the manager and uses it for the state exposing functionalities.
 */
abstract class AbstractToolProcessManager(private val coroutineScope: CoroutineScope) : ToolProcessManager {
    /**
     * Suspends until this manager is closed.
     */
    internal abstract suspend fun awaitClosed()

    /**
     * Returns the first existing [ToolProcess] that has the same [Pid] as the one provided with the lookup key.
     *
     * @return null if no such process is running
     */
    override suspend fun findByPid(pid: Pid): ToolProcess? {
        // Reads a snapshot of the current list without waiting for updates; the first match in
        // list order is returned.
        for (process in getProcesses().value) {
            val state = process.getState().value

            if (state.pidOrNull == pid) {
                return process
            }
        }

        return null
    }

    /**
     * Returns the first existing [ToolProcess] that has the same [ChannelId] as the one provided with the lookup key.
     *
     * @return null if no such process is running
     */
    override suspend fun findByChannelId(channelId: ChannelId): ToolProcess? {
        for (process in getProcesses().value) {
            val state = process.getState().value

            if (state.channelIdOrNull == channelId) {
                return process
            }
        }

        return null
    }

    /**
     * Gets a state flow of maps with the tool status per channel. It follows the currently known processes and
     * their states.
     */
    override suspend fun getStatusPerChannel(): StateFlow<Map<ChannelId, ToolStatus>> {
        val processes = getProcesses()
        // Lazily starts the upstream on the first subscriber and keeps it running for the scope's
        // lifetime; emptyMap is shown until the first combine result.
        val initialStateFlow = processes.flatMapLatest { processes ->
            val processStates = processes.map { it.getState() }

            // combine over an empty list emits nothing, so without this a channel map would keep
            // its last value after the final process disappears.
            if (processStates.isEmpty()) {
                SingleStateFlow(emptyMap<ChannelId, ToolStatus>())
            } else {
                // toMap keeps the last pair per key, so a later process with a duplicate channel
                // replaces an earlier one.
                combine(processStates) { states ->
                    states.mapNotNull { state ->
                        state.channelIdOrNull?.let { channelId -> channelId to ToolStatus.from(state) }
                    }.toMap()
                }
            }
        }.stateIn(coroutineScope, SharingStarted.Lazily, emptyMap())

        // The wrapper lets the close handler swap in a constant empty map, so collectors see empty
        // once the manager is closed.
        val outerStateFlow = MutableStateFlow(initialStateFlow)

        coroutineScope.launch {
            awaitClosed()
            outerStateFlow.value = SingleStateFlow(emptyMap())
        }

        return outerStateFlow.flatMapState { it }
    }

    /**
     * Gets a state flow of maps with the status per project. It follows the currently known processes and
     * their states.
     */
    override suspend fun getStatusPerProject(): StateFlow<Map<ProjectId, ProjectStatus>> {
        val processes = getProcesses()
        val initialStateFlow = processes.flatMapLatest { processes ->
            val processStates = processes.map { it.getState() }

            // combine over an empty list emits nothing, so this branch makes the project map turn
            // empty once no processes remain.
            if (processStates.isEmpty()) {
                SingleStateFlow(emptyMap<ProjectId, ProjectStatus>())
            } else {
                // Maps are merged in process order, so when two processes report the same
                // ProjectId, the later process's status wins.
                combine(processStates) { states ->
                    states.map { state -> ProjectStatus.perProject(state) }
                        .fold(emptyMap<ProjectId, ProjectStatus>()) { acc, statuses -> acc + statuses }
                }
            }
        }.stateIn(coroutineScope, SharingStarted.Lazily, emptyMap())

        val outerStateFlow = MutableStateFlow(initialStateFlow)

        // One watcher is launched per call, and it lives until the manager closes or the scope is
        // cancelled.
        coroutineScope.launch {
            awaitClosed()
            outerStateFlow.value = SingleStateFlow(emptyMap())
        }

        return outerStateFlow.flatMapState { it }
    }

    /**
     * Gets a flow for a given channel, that will reflect the RemoteDev status of each process running on this
     * channel. If there are no processes running on the channel, this emits an empty list.
     * It is encouraged to make use of this flow to get the status of a RemoteDev and subscribe directly to changes,
     * because repeated calls of [findByChannelId] to get the [ToolProcess] and then access its state
     * is error prone.
     */
    suspend fun getMonitor(channelId: ChannelId): Flow<List<ToolRemoteDevStatus?>> {
        val processes = getProcessesForChannel(channelId)
        return processes.flatMapLatest { processes ->
            val processStates = processes.map {
                it.getState().map { state -> ToolRemoteDevStatus.from(state) }
            }

            // combine over no flows never emits, so this keeps subscribers from waiting forever on
            // a channel with no processes.
            if (processStates.isEmpty()) {
                SingleStateFlow(emptyList<ToolRemoteDevStatus>())
            } else {
                combine(processStates) { it.toList() }
            }
        }
    }
}
