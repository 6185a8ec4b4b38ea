/*
 * Resets a tool's settings by passing its instance through every ResetToolSettingsHandler, in
 * ascending priority order. Each handler receives the instance produced by the one before it. A
 * handler may return null to leave the instance as it is, and a handler that throws is logged and
 * skipped. Only cancellation stops the chain. The channel and tool of the final instance are
 * reported as Completed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

class ResettingSettingsStateWorker(
    handlers: List<ResetToolSettingsHandler>
) : ChannelStateWorker<ChannelState.ResettingSettings> {

    /**
     * sortedBy is ascending, so a handler with priority 1 runs before one with priority 5.
     * Handlers with equal priority keep their list order.
     */
    private val handlers = handlers.sortedBy { it.getPriority() }

    override val state: KClass<ChannelState.ResettingSettings>
        get() = ChannelState.ResettingSettings::class

    override suspend fun handle(state: ChannelState.ResettingSettings): ChannelEvent {
        Logger.debug("Reset settings of '${state.channel.installationDirectory}'")

        val instance = state.toToolInstance()
        val resultInstance = handlers.fold(instance) { toolInstance, c ->
            try {
                // A null result means this handler made no change, and the current instance is
                // carried forward.
                c.resetSettings(toolInstance) ?: toolInstance
            } catch (th: Exception) {
                // This re-raises cancellation, which the Exception catch would otherwise absorb.
                currentCoroutineContext().ensureActive()

                Logger.error(
                    th,
                    "Failed to reset settings of tool='${state.channel.installationDirectory}' " +
                        "with ${c::class.simpleName}"
                )
                toolInstance
            }
        }

        // The event uses the folded instance, so changes made by the handlers reach the next
        // state.
        return ChannelEvent.Completed(resultInstance.channel, resultInstance.tool)
    }
}
