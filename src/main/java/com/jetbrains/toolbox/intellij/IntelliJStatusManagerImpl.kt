package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Status of the running IntelliJ-based tools, asked from each IDE's built-in server (the address
 * and token that the IDE's vmoptions name) every few seconds while any such tool is installed.
 * A tool that does not answer has no status.
 */
class IntelliJStatusManagerImpl(
    private val toolManager: ToolManager,
    private val responseManager: IntelliJResponseManager,
    private val toolRunningStatusChecker: ToolRunningStatusChecker,
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
    scope: CoroutineScope,
) : IntelliJStatusManager {

    private val statuses = MutableStateFlow(mapOf<ChannelId, IntelliJStatusJson>())
    override val status: StateFlow<Map<ChannelId, IntelliJStatusJson>> = statuses.asStateFlow()

    init {
        scope.launch {
            toolManager.model
                .map { channels -> channels.filterValues { it is ChannelState.Idle && it.tool.intellijExtension != null }.keys }
                .distinctUntilChanged()
                .collectLatest { channelIds ->
                    if (channelIds.isEmpty()) {
                        statuses.value = emptyMap()
                        return@collectLatest
                    }
                    backgroundTaskScheduler.runRepeatingTask(
                        BackgroundTaskScheduler.TaskSchedule.Strict(delay = 5.seconds),
                        BackgroundTaskScheduler.TaskSchedule.Disabled
                    ) {
                        statuses.value = channelIds.mapNotNull { channelId -> fetchStatus(channelId)?.let { channelId to it } }.toMap()
                    }
                }
        }
    }

    private suspend fun fetchStatus(channelId: ChannelId): IntelliJStatusJson? {
        val state = toolManager.model.value[channelId] as? ChannelState.Idle ?: return null
        val toolInstance = state.toToolInstance()
        if (!toolRunningStatusChecker.isRunning(toolInstance)) return null
        return try {
            responseManager.getDataFromIntelliJServer(toolInstance, STATUS_PATH)?.ideStatus
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.trace(e, "Can't fetch IDE status of $channelId")
            null
        }
    }

    /**
     * Asks the IDE to exit as a closing window would: its process (the pid its status gave) gets
     * the termination signal, on which the IDE shuts down gracefully.
     */
    override suspend fun shutdown(toolId: ChannelId): Boolean {
        val pid = (statuses.value[toolId] ?: fetchStatus(toolId))?.pid ?: return false
        return ProcessHandle.of(pid).map { it.destroy() }.orElse(false)
    }

    private companion object {
        const val STATUS_PATH = "status"
    }
}
