/*
 * Offers a pending update to a running IDE as a restart notification, and once the IDE accepts,
 * finishes the update and relaunches the tool. toApiNotification builds the message from the
 * target build's id and version name. handle reacts to the IDE's reply. On acceptance it records a
 * usage counter, then in the supplied coroutine scope waits for the reported process to exit,
 * pauses, updates the channel, and relaunches only after the channel's state reaches Idle.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import org.tinylog.kotlin.Logger

class IntelliJUpdatePendingNotification(
    override val toolInstance: ToolInstance,
    private val channelId: ChannelId,
    private val build: ToolBuild,
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val statisticsManager: StatisticsManager,
    private val processes: ProcessRunner,
    private val coroutineScope: CoroutineScope
) : IntelliJNotification {
    override val apiPath: String = "restart-notification"

    override fun toApiNotification(): IntelliJApiNotification = IntelliJApiNotification(
        build.build.id,
        build.version.name,
        NotificationPayload(update = Update(build.build.id, build.version.name))
    )

    override fun handle(response: IntelliJNotificationApiResponse) {
        // Any status other than exactly "accepted" counts as a decline and leaves the update
        // pending.
        if (response.status != "accepted") {
            Logger.info("Restart of ${toolInstance.channel.installationDirectory} declined from IDE")
            return
        }

        statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
            action = "restart"
            tool = toolInstance.tool.toolId
            from = toolInstance.tool.buildNumber
            to = build.build.id
        }

        coroutineScope.launch {
            Logger.info("Waiting for ${response.pid} to exit and finishing update for ${toolInstance.channel.installationDirectory}")
            // The IDE's own process, identified by the PID in its reply, must exit before its
            // installation is updated.
            processes.waitForPid(Pid(response.pid), 10.seconds, false)
            delay(3.seconds)
            toolManager.update(channelId)
            // Wait until the channel becomes idle again before relaunching the tool
            toolManager.channelState[channelId]?.let { state ->
                state.takeWhile { it !is ChannelState.Idle }.collect()
                processLauncher.launch(ToolParameters.of(toolInstance))
            }
        }
    }
}
