/*
 * Terminates a process in the Exiting state, either forcibly or by asking the tool to shut itself
 * down. handle attaches to the pid first, then a Boolean from the chosen shutdown route decides
 * between returning null and a Failure. gracefulShutdown picks the route from the channel's tool
 * id and whether the pid is known to the IntelliJ discovery status.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import java.util.NoSuchElementException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass
import org.tinylog.kotlin.Logger

class ExitingStateWorker(
    private val toolManager: ToolManager,
    private val intelliJDiscoveryStatusManager: IntelliJDiscoveryStatusManager,
    private val intelliJStatusManager: IntelliJStatusManager,
    private val fleetStatusManager: FleetStatusManager,
    private val processLauncher: ProcessLauncher
) : ToolProcessStateWorker<ToolProcessState.Exiting> {
    override val state: KClass<ToolProcessState.Exiting> = ToolProcessState.Exiting::class

    /**
     * Returns null when termination succeeds and a Failure event otherwise. Any throwable
     * other than cancellation, including a missing process, is turned into a Failure.
     */
    override suspend fun handle(state: ToolProcessState.Exiting): ToolProcessEvent? = try {
        val process = processLauncher.attach(state.pid.pid) ?: throw NoSuchElementException("Process not found")

        // Both branches yield a Boolean; false is turned into a Failure below.
        val successful = if (state.forced) {
            process.destroyForcibly()
        } else {
            gracefulShutdown(state)
        }

        if (!successful) {
            Logger.warn("Termination of the process ${state.pid} wasn't successful")

            ToolProcessEvent.Failure(IllegalStateException("Termination of the process ${state.pid} wasn't successful"))
        } else null
    } catch (ex: CancellationException) {
        throw ex
    } catch (ex: Throwable) {
        Logger.warn(ex, "Error during process ${state.pid} termination")

        ToolProcessEvent.Failure(ex)
    }

    /**
     * Checks routes in a fixed order: Fleet by channel, then IDE discovery by pid, then the IDE
     * built-in server by channel, then discovery as a fallback. For example, a known IDE channel
     * whose pid is absent from the discovery status goes through intelliJStatusManager.
     */
    private suspend fun gracefulShutdown(state: ToolProcessState.Exiting): Boolean {
        val channelId = state.channelIdOrNull
        // A null channel id or an unknown channel leaves tool null, which makes isFleet false.
        val tool = toolManager.model.value[channelId]
        val toolId = tool?.tool?.toolId

        val isFleet = toolId != null && toolId == WellKnownApplications.Fleet
        // True only when the discovery status currently holds an entry for this pid.
        val supportsToolDiscovery = intelliJDiscoveryStatusManager.status.value.containsKey(state.pid)

        return when {
            // The Fleet branch needs a channel id, so Fleet with a null channel falls through to
            // the later branches.
            channelId != null && isFleet -> {
                Logger.debug("Shutting down Fleet (${state.pid})")

                fleetStatusManager.shutdown(channelId)
            }
            supportsToolDiscovery -> {
                Logger.debug("Shutting down IDE (${state.pid})")

                intelliJDiscoveryStatusManager.shutdown(state.pid)
            }
            channelId != null -> {
                Logger.debug("Shutting down IDE (${state.pid}) via built in server")

                intelliJStatusManager.shutdown(channelId)
            }
            else -> {
                // Reached only with no channel id and no discovery entry; discovery shutdown is
                // still tried for the pid.
                Logger.warn("No channel id found for pid ${state.pid}, falling back to discovery")

                intelliJDiscoveryStatusManager.shutdown(state.pid)
            }
        }
    }
}
