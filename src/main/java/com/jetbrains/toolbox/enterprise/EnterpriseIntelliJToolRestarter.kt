/*
 * Guards an action that needs an IntelliJ-based tool to be stopped. The notifier tells the tool a
 * restart is needed, and runWithToolRelaunchingIfNeeded asks canProceed whether the action may
 * run. If it may, the action runs, and the tool is launched again when it had been closed.
 * canProceed refuses when the restart is skipped or a closed tool's process has not exited.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.tinylog.kotlin.Logger

class EnterpriseIntelliJToolRestarter(
    private val enterpriseIntelliJToolRestartNotifier: EnterpriseIntelliJToolRestartNotifier,
    private val processes: ProcessRunner,
    private val processLauncher: ProcessLauncher
) {
    suspend fun <T : Any> runWithToolRelaunchingIfNeeded(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
        fallback: T,
        block: suspend () -> T
    ): T {
        // The decision comes before block, so a skipped or still-running tool means block is never
        // invoked and fallback is returned instead.
        val response = canProceed(toolInstance, updates)
        if (!response.canProceed) {
            Logger.info("Can't run execution block due to the running IDE (${displayNameWithVersion(toolInstance.channel, toolInstance.tool)})")
            return fallback
        }

        val result = block()

        // The relaunch happens only after block returns; if block throws, the tool is not started
        // again.
        if (response.shouldRelaunchTool) {
            Logger.info("Restarting ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            processLauncher.launch(ToolParameters.of(toolInstance))
        }

        return result
    }

    internal suspend fun canProceed(toolInstance: ToolInstance, updates: EnterpriseToolUpdates): ProceedResponse {
        val restartResponse = enterpriseIntelliJToolRestartNotifier.notifyOfRestartNecessity(toolInstance, updates)
        Logger.info { "Tool ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} response to restart notification: $restartResponse." }

        if (restartResponse.isSkipped) {
            // the tool stays running, so pending IJ tool plugin installs must not proceed
            return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
        } 

        // A closed tool gets up to 10 seconds for its process to exit; any exception from the wait
        // stops the action without a relaunch.
        if (restartResponse.isClosed) {
            // This cast holds only if isClosed implies the Closed subtype; otherwise it throws
            // ClassCastException.
            val pid = (restartResponse as EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.Closed).pid
            Logger.info("Waiting for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} with PID=${pid} to exit")

            try {
                processes.waitForPid(Pid(pid), 10.toDuration(DurationUnit.SECONDS), false)
            } catch (e: Exception) {
                Logger.warn("${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} with PID=${pid} is still running. We are not proceeding with TBE plugins installation")
                return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
            }
        }

        // Here the tool was either not closed, or closed and exited: isClosed=true gives (true,
        // true), and otherwise (true, false).
        return ProceedResponse(true, restartResponse.isClosed)
    }

    /**
     * canProceed gates block; shouldRelaunchTool is true only when the tool was closed and its
     * process exited in time.
     */
    data class ProceedResponse(val canProceed: Boolean, val shouldRelaunchTool: Boolean)
}
