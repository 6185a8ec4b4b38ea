/*
 * Turns a discovered process connection into an Attach event by attaching to its pid and looking
 * up the channel that owns it. If no channel is known, it asks the local tool provider to scan the
 * tool's installation directory and still emits Attach with a null channel id. Any throwable other
 * than cancellation becomes a Failure event.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Attaches to a discovered process.
 *
 * If no channel is found for the process via [ToolManager], a tool scan of its installation directory is
 * initiated through [LocalToolProvider]. In such case, the channel id won't be known immediately.
 */
@VisibleForTesting
class DiscoveringStateWorker(
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val localToolProvider: LocalToolProvider
) : ToolProcessStateWorker<ToolProcessState.Discovering> {
    override val state = ToolProcessState.Discovering::class

    override suspend fun handle(state: ToolProcessState.Discovering): ToolProcessEvent? = try {
        Logger.debug("Discovered process ${state.connection.pid}, attempting to attach")

        // Because checkNotNull is inline, the return inside its lambda leaves handle directly, so
        // a pid with no attachable process yields a Failure instead of throwing.
        val process = checkNotNull(processLauncher.attach(state.connection.pid)) {
            Logger.debug("No process associated with pid ${state.connection.pid} found")

            return ToolProcessEvent.Failure(
                IllegalStateException("No process associated with pid ${state.connection.pid} found")
            )
        }

        val pid = Pid(state.connection.pid)
        // A null result here does not stop the attach; it only triggers the scan below.
        val associatedChannel = toolManager.tryFindChannelId(state.connection)

        if (associatedChannel == null) {
            // The scan runs only when the connection carries IntelliJ tool information with an
            // installation directory; otherwise nothing extra happens.
            state.connection.intelliJToolInformation?.installationDirectory?.let { folder ->
                Logger.debug("No channel found for tool at $folder, triggering tool detection")

                localToolProvider.initiateToolScan(folder.toPath())
            }
        }

        // The channel id in this event stays null whenever the lookup failed, whatever the scan
        // later finds.
        ToolProcessEvent.Attach(process, pid, associatedChannel)
    } catch (ex: Throwable) {
        // ensureActive rethrows when the coroutine was cancelled, so cancellation propagates
        // instead of being reported as a Failure.
        currentCoroutineContext().ensureActive()
        Logger.warn(ex, "Attaching to discovered process ${state.connection.pid} wasn't successful")

        ToolProcessEvent.Failure(ex)
    }
}
