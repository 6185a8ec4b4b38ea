/*
 * Turns an uninstalling channel state into a single channel event. Each uninstall handler runs in
 * list order on the tool instance, and the first result outside the accepted set ends the work as
 * a failure. After that, the install directory is either left in place or passed to the
 * uninstaller. Any thrown error is reported as an unknown failure unless the coroutine itself was
 * cancelled.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class UninstallStateWorker(
    private val handlers: List<ToolUninstallHandler>,
    private val uninstaller: ToolUninstaller,
) : ChannelStateWorker<ChannelState.Uninstalling> {

    override val state get() = ChannelState.Uninstalling::class

    /**
     * Handler results that let the loop continue. Any other result, including a failure from a
     * later handler, aborts at once.
     */
    private val noErrorDetectedStates = setOf(
        UninstallResult.Success,
        UninstallResult.UninstallerStarted,
        UninstallResult.NotSupported,
    )

    override suspend fun handle(state: ChannelState.Uninstalling): ChannelEvent {
        return try {
            // make sure hooks run before uninstaller
            val toolInstance = state.toToolInstance()
            // Once set, this stays true even if later handlers return Success.
            var uninstallerStarted = false
            for (handler in handlers) {
                val result = handler.onUninstall(toolInstance)
                if (result == UninstallResult.UninstallerStarted) {
                    uninstallerStarted = true
                }
                // For example, if one handler returns UninstallerStarted and the next returns a
                // failure, the caller gets UninstallFailed with that failure, not Uninstalled.
                if (result !in noErrorDetectedStates) {
                    return ChannelEvent.UninstallFailed(result)
                }
            }

            if (uninstallerStarted) {
                // uninstaller has started, don't delete the install dir ourselves
                Logger.info("Uninstaller has started, `${state.channel.installationDirectory}` will not be removed.")
                return ChannelEvent.Uninstalled
            }

            if (!state.removeToolDirectory) {
                // tool directory could be missing, skip its removal
                Logger.info("Tool directory `${state.channel.installationDirectory}` was missing, so its removal will be skipped.")
                return ChannelEvent.Uninstalled
            }

            val result = uninstaller.uninstall(toolInstance)
            // Only Success counts here, so UninstallerStarted or NotSupported coming from the
            // uninstaller itself is reported as a failure.
            return if (result == UninstallResult.Success) {
                ChannelEvent.Uninstalled
            } else {
                ChannelEvent.UninstallFailed(result)
            }
        } catch (t: Throwable) {
            // Rethrows if the coroutine is cancelled, so cancellation propagates instead of being
            // logged and reported as a failed uninstall.
            currentCoroutineContext().ensureActive()
            Logger.error(t, "Failed to uninstall ${state.channel.installationDirectory}")
            // A null message becomes an empty string.
            return ChannelEvent.UninstallFailed(UninstallResult.UnknownFailure(t.message.orEmpty()))
        }
    }
}
