/*
 * Handles a channel in the Refreshing state and turns it into the next channel event. If the
 * installation directory is gone, it returns DirectoryMissing. Otherwise it computes the change
 * options and passes the tool instance through every refresh handler, in the order fixed at
 * construction. A handler that throws is logged and skipped. If computing the options fails, the
 * result is Refreshed with the unchanged instance and no changes. Cancellation is re-raised
 * through ensureActive, so it is not swallowed as an ordinary error.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.sortedTopologically
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

class RefreshStateWorker(
    handlers: List<ToolRefreshHandler>,
    private val changeOptionsCalculator: ChangeOptionsCalculator,
    private val fileSystem: FileSystem
) : ChannelStateWorker<ChannelState.Refreshing> {

    /**
     * The handlers are sorted once here, so every refresh runs them in the same sequence.
     */
    private val handlers = handlers.sortedTopologically()

    override val state: KClass<ChannelState.Refreshing>
        get() = ChannelState.Refreshing::class

    override suspend fun handle(state: ChannelState.Refreshing): ChannelEvent {
        val toolInstance = state.toToolInstance()

        // This check comes before any handler runs, so a tool whose directory was deleted is never
        // refreshed.
        if (!fileSystem.exists(state.channel.installationDirectory)) {
            Logger.warn("Tool directory `${state.channel.installationDirectory}` is missing. Removing the tool.")
            return ChannelEvent.DirectoryMissing
        }

        return try {
            val updateInfo = changeOptionsCalculator.calculateOptions(state.toToolInstance())

            // Hidden tools skip OS integration handlers
            val interestedHandlers = if (state.tool.hidden) {
                // Handlers that implement OsIntegration are dropped for hidden tools.
                handlers.filter { it !is OsIntegration }
            } else {
                handlers
            }
            // Each handler receives the instance built by the handlers before it, plus the
            // original toolInstance. If a handler fails, it returns the instance it was given, so
            // the next handler still gets a usable value.
            val resultInstance = interestedHandlers.fold(toolInstance) { instance, c ->
                try {
                    c.onRefresh(instance, toolInstance)
                } catch (th: Exception) {
                    // Exception also catches CancellationException. ensureActive throws if the
                    // coroutine was cancelled, so cancellation stops the fold instead of being
                    // logged.
                    currentCoroutineContext().ensureActive()

                    Logger.error(th, "Failed to execute ${c::class.simpleName}")
                    instance
                }
            }

            return ChannelEvent.Refreshed(resultInstance, updateInfo)
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to compute update for ${state.tool}")

            // Handler errors are caught inside the fold, so this fallback mostly covers a failure
            // in calculateOptions. It reports the original instance with ChangeOptions.noChanges.
            ChannelEvent.Refreshed(toolInstance, ChangeOptions.noChanges)
        }
    }
}
