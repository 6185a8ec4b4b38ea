package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.common.ThrottlingExecutor
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Helper class to take care of preventing restarts when there is an update in progress.
 *
 * Also once a restart is requested, cancel all scheduled updates except the ones already started.
 *
 * Cancellation runs through a [ThrottlingExecutor].
 */
class RestartDuringUpdateDisabler(
    private val toolManager: ToolManager,
    appRestartInhibitor: AppRestartInhibitor,
    coroutineScope: CoroutineScope,
) {
    /**
     * Both the per-tool collectors and the restart-request collector trigger cancellation, so
     * calls go through this executor with a one-second interval.
     */
    private val throttlingExecutor = ThrottlingExecutor(1.seconds, coroutineScope)


    init {

        coroutineScope.launch {
            // Toolbox's own channel is excluded, so it never registers a restart blocker here.
            toolManager.model.map { it.keys.filter { it != WellKnownChannelId.toolbox } }
                .distinctUntilChanged()
                .onChange(emptySet()) { old, new ->
                    // unregister tools removed from the model
                    for (id in old) {
                        // A tool that leaves the model must release its blocker, or its last
                        // blocking state would hold off restart indefinitely.
                        if (id !in new) {
                            appRestartInhibitor.enableRestart(AppRestartInhibitor.BlockOwner.UpdatingTool(id))
                        }
                    }

                    for (id in new) {
                        if (id in old) continue
                        launch(currentCoroutineContext()) {
                            // Tools without a channel state flow get no collector and never block
                            // restart.
                            toolManager.channelState[id]?.collectLatest { state ->
                                //if restart is requested, try to prevent further updates from starting
                                if (appRestartInhibitor.restartRequested.value) {
                                    // cancel only pending updates
                                    cancelAllPendingExceptToolbox()
                                }

                                val blocker = AppRestartInhibitor.BlockOwner.UpdatingTool(id)
                                // Only the states listed in allowingRestart let restart proceed;
                                // every other state blocks it until the flow moves on.
                                if (allowingRestart(state)) {
                                    appRestartInhibitor.enableRestart(blocker)
                                } else {
                                    appRestartInhibitor.preventRestart(blocker)
                                }
                            }
                        }
                    }
                }
        }

        coroutineScope.launch {
            appRestartInhibitor.restartRequested
                .filter { it }
                .collectLatest {
                    // Filtering on true means clearing the request cancels nothing.
                    Logger.info("Restart requested, cancelling pending updates")
                    cancelAllPendingExceptToolbox()
                }
        }
    }

    /**
     * When the application is preparing to restart.
     * Cancel all updates that are not already started.
     */
    private fun cancelAllPendingExceptToolbox() {
        throttlingExecutor.execute {
            val preventingRestart = toolManager.channelState
                .filter { (id, flow) -> id != WellKnownChannelId.toolbox && !allowingRestart(flow.value) }

            Logger.info("Preventing restart: ${preventingRestart.map { "${it.key}:${it.value.value::class.simpleName}" }}")

            // cancel only when no tool is preventing the restart
            if (preventingRestart.isEmpty()) {
                // update is pending, cancel it
                val tools = toolManager.model.value
                tools.forEach { (id, state) ->
                    if (id != WellKnownChannelId.toolbox && state is ChannelState.UpdatePending) {
                        // A failed cancel is only logged, so the remaining pending updates are
                        // still cancelled.
                        try {
                            toolManager.cancel(id)
                        } catch (t: Throwable) {
                            Logger.warn(t, "Cannot cancel pending update")
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlisted states fall to the else branch and count as blocking, so any new state blocks
     * restart until it is added here.
     */
    private fun allowingRestart(state: ChannelState): Boolean {
        // check if the current state prevents the restart of the app or not
        return when (state) {
            is ChannelState.Idle -> true
            is ChannelState.Terminal -> true
            is ChannelState.ConfigurationPending -> true
            is ChannelState.Refreshing -> true
            is ChannelState.UpdatePending -> true
            is ChannelState.CancellingPendingUpdate -> true
            else -> false
        }
    }
}
