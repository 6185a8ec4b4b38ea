/*
 * Runs one channel's state machine as a loop: each state it emits is logged and given to a worker,
 * and the event the worker returns is fed back into the machine. Collection uses collectLatest, so
 * a newer state cancels the handling of the previous one if that is still running. A terminal
 * state first undoes the channel's bookkeeping in the manager and then cancels the channel scope.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.yield
import org.tinylog.kotlin.Logger

private suspend fun observeChannelState(
    manager: ToolManagerImpl,
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    channelId: ChannelId,
    channelScope: CoroutineScope,
    launchScope: CoroutineScope,
) = stateMachine.state
    .collectLatest { state ->
        Logger.debug { "$channelId: ${state::class.simpleName}" }

        // Cleanup for a finished channel. The finally block cancels the channel scope even if a
        // cleanup step throws.
        if (state is ChannelState.Terminal) {
            try {
                if (state is ChannelState.InstallationUnsuccessful) {
                    Logger.warn("$channelId: ${state::class.simpleName}, reason: ${state.reason}")
                }
                manager.channelFileHelper.remove(channelId)
                if (state is ChannelState) {
                    manager.localToolPathManager.removePathToScan(state.channel.installationDirectory)

                }
                // Removes the channel's entry from the shared state map and records its id in
                // removedChannelIds.
                manager._channelState.update { it - channelId }
                manager.removedChannelIds[channelId] = Unit
            } catch (ex: Exception) {
                // If the failure came from cancellation, ensureActive rethrows it, so it
                // propagates instead of being logged as an error.
                val ctx = currentCoroutineContext()
                ctx.ensureActive()
                Logger.error(ex, "Failed to process terminal state $state of channel $channelId")
            } finally {
                channelScope.cancel()
            }
        }

        val nextEvent = manager.channelStateWorkers.work(state)

        // If a newer state has arrived, collectLatest has already cancelled this block and yield
        // throws here, so the stale event is never processed.
        yield()

        // A null event leaves the state as it is. An event is processed only while the scope from
        // execute is still active.
        nextEvent?.let { event ->
            launchScope.ensureActive()
            try {
                stateMachine.process(event)
            } catch (e: IllegalStateException) {
                // also catches CancellationException, which is an IllegalStateException
                Logger.info("Cannot process $event: ${e.message}, state has likely advanced already")
            } catch (e: Exception) {
                Logger.warn(e, "Cannot process $event: ${e.message}")
            }
        }
    }

/**
 * Runs the channel's state machine: every state it enters is handed to its worker, and the event
 * the worker returns is processed, until the channel's scope ends.
 */
internal suspend fun ChannelStateWorkers.execute(
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    channelId: ChannelId,
    manager: ToolManagerImpl,
    channelScope: CoroutineScope,
) = coroutineScope { observeChannelState(manager, stateMachine, channelId, channelScope, this) }
