/*
 * Converts an update-failed state into an UpdatePostponed event that records the build id, a retry
 * time and the reason. A real failure sets the retry time to now plus a duration from the current
 * settings. A cancellation stores no retry time at all.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.FailedUpdate.Reason
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import org.tinylog.kotlin.Logger

class UpdateFailedStateWorker(
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock,
) : ChannelStateWorker<ChannelState.UpdateFailed> {

    override val state get() = ChannelState.UpdateFailed::class
    override suspend fun handle(state: ChannelState.UpdateFailed): ChannelEvent {
        val reason = state.reason
        // Used as an expression, so this when must cover every Reason subtype, and only Failed and
        // Cancelled exist.
        return when (reason) {
            is Reason.Failed -> {
                // Read on every call, so a settings change applies to the next failure handled.
                val postponeDelay = settings.value.internal.failedUpdatePostponeDuration
                Logger.info("Updating ${state.channel.displayNameWithVersion(state.tool)} to ${state.build.displayName} has failed, postponing by $postponeDelay")
                ChannelEvent.UpdatePostponed(
                    FailedUpdate(
                        state.build.build.id,
                        clock.now() + postponeDelay,
                        reason,
                    )
                )
            }

            is Reason.Cancelled -> {
                Logger.info("Updating ${state.channel.displayNameWithVersion(state.tool)} to ${state.build.displayName} has been cancelled, postponing indefinitely")
                ChannelEvent.UpdatePostponed(
                    FailedUpdate(
                        state.build.build.id,
                        null,
                        reason,
                    )
                )
            }
        }
    }
}
