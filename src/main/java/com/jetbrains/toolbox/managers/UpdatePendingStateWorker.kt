/*
 * Waits until a pending update can replace the existing installation and turns the outcome into a
 * channel event. After a one-second delay, each pass asks ToolUninstaller whether the tool
 * instance built from the state can be uninstalled. Success requests the update, a running process
 * is waited on before checking again, and an unwritable directory fails the channel. Any other
 * result ends the wait only if it differs from the state's initial reason.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.toLocalizableString
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance

import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

import org.tinylog.kotlin.Logger

class UpdatePendingStateWorker(
    private val toolUninstaller: ToolUninstaller,
    private val processes: ProcessRunner
) : ChannelStateWorker<ChannelState.UpdatePending> {
    override val state: KClass<ChannelState.UpdatePending>
        get() = ChannelState.UpdatePending::class

    override suspend fun handle(state: ChannelState.UpdatePending): ChannelEvent {
        Logger.info("Checking whether pending update for ${state.channel.installationDirectory} can be installed. Initial reason is ${state.reason}")

        // The loop ends only through one of the returns below, and because delay suspends,
        // cancelling the calling coroutine also stops it.
        while (true) {
            // wait a second before each check
            delay(1.seconds)

            when (val uninstallResult = toolUninstaller.canUninstall(state.toToolInstance())) {
                UninstallResult.Success -> {
                    return ChannelEvent.Request.Update(false)
                }
                is UninstallResult.Running -> {
                    // The blocking waitForPid runs inside runInterruptible so the 10-second
                    // timeout or a cancellation can interrupt it. Whether the process exits, the
                    // wait times out or IllegalStateException is thrown, control falls through to
                    // the next check.
                    withTimeoutOrNull(10.seconds) {
                        try {
                            runInterruptible {
                                processes.waitForPid(uninstallResult.pid, 5.seconds)
                            }
                        } catch (e: IllegalStateException) {
                            // ignored, the check is simply repeated
                        }
                    }

                    // retry after the wait
                    continue

                }
                is UninstallResult.DirectoryIsNotWritable -> {
                    Logger.error("Can't update ${displayNameWithVersion(state.channel, state.tool)} to ${state.build.build.id}: '${state.directory}' is not writable")
                    return ChannelEvent.Failed(uninstallResult.toLocalizableString(""))
                }
                else -> {
                    // A result equal to state.reason keeps polling, so only a changed reason is
                    // reported as UninstallFailed.
                    if (state.reason != uninstallResult) {
                        Logger.info("Update for ${state.channel.installationDirectory} is pending: $uninstallResult")
                        return ChannelEvent.UninstallFailed(uninstallResult)
                    }
                }
            }
        }
    }
}
