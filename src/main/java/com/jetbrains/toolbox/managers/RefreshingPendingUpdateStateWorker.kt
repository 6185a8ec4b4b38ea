/*
 * Rechecks whether a pending update is still newer than the installed build. It computes fresh
 * change options, and if that fails (other than by cancellation) it logs the error and reuses the
 * options stored in the state. If the update's build id is greater than the installed one, it
 * returns Refreshed so the update stays offered; otherwise it returns Completed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import org.tinylog.kotlin.Logger
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass

class RefreshingPendingUpdateStateWorker(
    private val changeOptionsCalculator: ChangeOptionsCalculator
) : ChannelStateWorker<ChannelState.RefreshingPendingUpdate> {

    override val state: KClass<ChannelState.RefreshingPendingUpdate>
        get() = ChannelState.RefreshingPendingUpdate::class

    override suspend fun handle(state: ChannelState.RefreshingPendingUpdate): ChannelEvent {
        val updateInfo = try {
            changeOptionsCalculator.calculateOptions(state.toToolInstance())
        } catch (ce: CancellationException) {
            // Cancellation is rethrown before the general catch, so a cancelled refresh is not
            // reported as a calculation failure.
            throw ce
        } catch (th: Exception) {
            Logger.error(th, "Failed to compute update for ${state.tool}")
            state.changeOptions
        }

        // Any null link in this chain yields null, and null leads to Completed below.
        val pendingUpdateBuildNumber = updateInfo.update?.build?.build?.id

        // Example: a pending id of 5 against an installed id of 3 gives Refreshed. An equal or
        // lower id, or no update at all, gives Completed.
        return if (pendingUpdateBuildNumber != null && pendingUpdateBuildNumber > state.build.build.id) {
            ChannelEvent.Refreshed(state.toToolInstance(), updateInfo)
        } else {
            ChannelEvent.Completed(state.channel, state.tool)
        }
    }
}
