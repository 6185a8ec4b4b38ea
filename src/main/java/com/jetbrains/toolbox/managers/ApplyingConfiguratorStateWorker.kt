/*
 * Handles the ApplyingConfigurator channel state by running its configurator on the tool instance
 * and turning the outcome into a ChannelEvent: Completed with the reconfigured channel and tool,
 * or Failed after logging the error.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.ApplyingConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class ApplyingConfiguratorStateWorker : ChannelStateWorker<ApplyingConfigurator> {
    override val state = ApplyingConfigurator::class

    override suspend fun handle(state: ApplyingConfigurator): ChannelEvent {
        return try {
            val toolToBeApplied = state.configurator.reconfigure(state.toToolInstance())
            ChannelEvent.Completed(toolToBeApplied.channel, toolToBeApplied.tool)
        } catch (e: Exception) {
            // Throws CancellationException if the coroutine was cancelled, so a cancellation is
            // not logged and reported as Failed.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to apply configurator ${state.configurator::class.simpleName} for ${displayNameWithVersion(state.channel, state.tool)}")
            ChannelEvent.Failed()

        }
    }
}
