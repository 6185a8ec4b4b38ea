/*
 * Defines a contract that tracks which owners block a restart and lets a caller request one; the
 * restart action never returns normally, so neither does requestRestart.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

interface AppRestartInhibitor {
    sealed interface BlockOwner {
        data class ActiveConnection(private val owner: Any) : BlockOwner
        data class UpdatingTool(val owner: ChannelId) : BlockOwner
    }

    val restartBlockedBy: StateFlow<Set<BlockOwner>>
    val restartRequested: StateFlow<Boolean>

    fun preventRestart(owner: BlockOwner)
    fun enableRestart(owner: BlockOwner)
    suspend fun requestRestart(action: suspend () -> Nothing): Nothing
}
