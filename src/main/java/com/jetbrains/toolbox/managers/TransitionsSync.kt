/*
 * Reconciles running transition collectors with the current model map by starting a job for each
 * newly seen channel and cancelling and forgetting jobs for channels no longer present, with
 * contextPerChannel as the registry of those jobs.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

/** Keeps the set of per-channel transition collectors aligned with the current models. */
internal class TransitionsSync(
    private val contextPerChannel: MutableMap<ChannelId, Job>,
    private val toolManager: ToolManagerImpl,
    private val channelFlow: ProducerScope<TransitionEvent<State, ChannelEvent>>,
) {
    suspend fun sync(
        models: Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>,
    ) {
        // getOrPut launches only for ids without a job, so a tracked channel keeps its old
        // collector even if its state machine instance was replaced.
        models.forEach { (channelId, value) ->
            contextPerChannel.getOrPut(channelId) {
                // Runs in toolManager's scope, so it outlives this call.
                toolManager.coroutineScope.launch { TransitionsCollector(value, channelFlow).run() }
            }
        }

        // Example: tracked {a, b} and models {b, c} launch c above and give obsoleteChannels =
        // {a}.
        val obsoleteChannels = contextPerChannel.keys.filterNot { models.contains(it) }.toSet()
        obsoleteChannels.forEach { id ->
            contextPerChannel[id]?.cancel()
        }

        // A later model with id a gets a fresh collector.
        contextPerChannel.keys.removeAll(obsoleteChannels)
    }
}
