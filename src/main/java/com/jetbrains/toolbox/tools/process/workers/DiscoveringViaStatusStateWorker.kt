/*
 * Attaches to a process found through a built-in server status, where the state already supplies
 * both the pid and the channel id, so no channel lookup or tool scan is needed. A missing process
 * or a thrown Exception becomes a Failure event.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class DiscoveringViaStatusStateWorker(private val processLauncher: ProcessLauncher) :
    ToolProcessStateWorker<ToolProcessState.DiscoveringViaStatus> {
    override val state: KClass<ToolProcessState.DiscoveringViaStatus> = ToolProcessState.DiscoveringViaStatus::class

    override suspend fun handle(state: ToolProcessState.DiscoveringViaStatus): ToolProcessEvent? = try {
        Logger.debug("Discovered process (built-in server) ${state.pid}, attempting to attach")

        // The inline checkNotNull lets this lambda return the Failure from handle instead of
        // throwing.
        val process = checkNotNull(processLauncher.attach(state.pid.pid)) {
            Logger.debug("No process associated with pid ${state.pid} found")

            return ToolProcessEvent
                .Failure(IllegalStateException("No process associated with pid ${state.pid} found"))
        }

        val pid = state.pid

        ToolProcessEvent.Attach(process, pid, state.channelId)
    } catch (ex: Exception) {
        // Rethrows if the coroutine is cancelled, keeping cancellation out of the Failure path.
        currentCoroutineContext().ensureActive()
        Logger.warn(ex, "Attaching to discovered process ${state.pid} wasn't successful")

        ToolProcessEvent.Failure(ex)
    }
}
