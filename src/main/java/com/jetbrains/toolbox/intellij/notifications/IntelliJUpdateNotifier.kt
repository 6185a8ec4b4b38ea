/*
 * Turns channels that newly appear in the tool model into IntelliJ update notifications. The
 * constructor starts a collector that finds newly added channels, skips the toolbox channel, and
 * follows each remaining channel's state flow. An idle tool that offers an update becomes an
 * update-available notification, and a pending update becomes an update-pending notification. Each
 * newer state replaces the previous notification, which is shown at once and again on later status
 * changes from the IntelliJ status manager.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.common.coroutines.flow.filterChanged
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/**
 * Every coroutine started here runs in the given scope, whether it watches the model, a single
 * channel or a single notification.
 */
internal class IntelliJUpdateNotifier(
    private val intelliJNotifier: IntelliJNotifier,
    private val intelliJStatusManager: IntelliJStatusManager,
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope
) {
    init {
        // Keys {A} and then {A,B} fold to the pairs ({},{A}) and ({A},{A,B}), which emit {A} and
        // then {B}. Channels in the first model count as new, and a removal yields an empty set,
        // which is dropped.
        coroutineScope.launch {
            // Emits only the channels that appeared since the previous model update
            toolManager.model
                .map { it.keys }
                .distinctUntilChanged()
                .runningFold(emptySet<ChannelId>() to emptySet<ChannelId>()) { accumulator, value -> accumulator.second to value }
                .map { (previous, current) -> current - previous }
                .filterNot { it.isEmpty() }
                .collect { newChannels ->
                    newChannels
                        .filterNot { it == WellKnownChannelId.toolbox }
                        .forEach { presentUpdateNotificationIfNeeded(it) }
                }
        }
    }

    private fun presentUpdateNotificationIfNeeded(channelId: ChannelId) {
        // A channel without a state flow gets no notification and starts no coroutine.
        val channelState = toolManager.channelState[channelId] ?: return
        // The flow ends at a terminal state or at an idle tool that has no IntelliJ extension.
        // Only idle or update-pending states whose tool has that extension pass on.
        val newNotification = channelState
            .takeWhile { state ->
                when (state) {
                    is ChannelState.Terminal -> false
                    is ChannelState.Idle -> state.tool.getIntellijExtension() != null
                    else -> true
                }
            }
            .filter { state ->
                (state is ChannelState.Idle || state is ChannelState.UpdatePending)
                        && (state as ChannelState.HoldsInstalledTool).tool.getIntellijExtension() != null
            }
            .map { channelState ->
                when (channelState) {
                    is ChannelState.Idle -> {
                        // An idle state with no update maps to null. Null is not shown, but it
                        // still cancels the previous notification's coroutines.
                        channelState.changeOptions.update?.let { update ->
                            IntelliJUpdateAvailableNotification(
                                channelState.toToolInstance(), channelId,
                                update.build, toolManager, statisticsManager
                            )
                        }
                    }

                    is ChannelState.UpdatePending -> {
                        IntelliJUpdatePendingNotification(
                            channelState.toToolInstance(), channelId,
                            channelState.build, toolManager, processLauncher, statisticsManager, Processes, coroutineScope
                        )
                    }

                    else -> error("Unreachable")
                }
            }
        coroutineScope.launch {
            newNotification.collectLatest { notification ->
                notification ?: return@collectLatest
                // Passing the current context makes both coroutines children of the collectLatest
                // block, so a newer channel state cancels the display and the re-show watcher
                // while they run.
                launch(currentCoroutineContext()) { intelliJNotifier.showNotification(notification) }
                launch(currentCoroutineContext()) {
                    // The status at subscription time seeds the change filter. When that status is
                    // already present, the first value after the filter is dropped.
                    val initial = intelliJStatusManager.status.value[channelId]
                    // Shows the notification again whenever the IDE status for this channel reappears
                    intelliJStatusManager.status
                        .map { it[channelId] }
                        .filterChanged(initial) { previous, current -> previous == null && current != null }
                        .drop(if (initial != null) 1 else 0)
                        .collect {
                            intelliJNotifier.showNotification(notification)
                        }
                }
            }
        }
    }
}
