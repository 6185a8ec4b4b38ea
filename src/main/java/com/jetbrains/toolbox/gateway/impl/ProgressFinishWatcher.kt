/*
 * Suspends until the progress finishes, then drops its entry from the manager's progress cache;
 * the finally block removes it even if waiting throws or the coroutine is cancelled.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.awaitFinish

class ProgressFinishWatcher(private val progress: Progress, private val manager: RemoteToolStateManager, private val progressId: NetworkProgressId) {
    suspend fun watch() {
        try {
            progress.awaitFinish()
        } finally {
            manager.progressCache.remove(progressId)
        }
    }
}
