/*
 * Handles the cancelling-pending-update channel state by recursively deleting its directory, then
 * reports the channel and tool as completed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import okio.FileSystem
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

internal class CancellingPendingUpdateStateWorker(
    private val fileSystem: FileSystem
) : ChannelStateWorker<ChannelState.CancellingPendingUpdate> {

    override val state: KClass<ChannelState.CancellingPendingUpdate>
        get() = ChannelState.CancellingPendingUpdate::class

    override suspend fun handle(state: ChannelState.CancellingPendingUpdate): ChannelEvent {
        // A failed delete is only logged; Completed is returned either way, so a leftover
        // directory never holds the channel in this state.
        try {
            fileSystem.deleteRecursively(state.directory)
        } catch (e: Exception) {
            Logger.error(e, "Cannot remove ${state.directory}")
        }
        return ChannelEvent.Completed(state.channel, state.tool)
    }
}
