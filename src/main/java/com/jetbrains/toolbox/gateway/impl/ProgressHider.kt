/*
 * Asks the remote progress service to hide one progress, using the same not-found tolerance as
 * ProgressCanceller.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.common.isFatal
import org.tinylog.kotlin.Logger

class ProgressHider(private val manager: RemoteToolStateManager, private val progressId: NetworkProgressId) {
    suspend fun hide() {
        try {
            manager.networkProgressStateService.hide(progressId)

        } catch (e: Throwable) {
            // Only a missing remote progress is tolerated; everything else propagates
            if (e !is NetworkProgressNotFoundException || isFatal(e)) {
                throw e
            }
            // Reached only for a non-fatal NetworkProgressNotFoundException, so hiding a progress
            // that no longer exists remotely logs a warning instead of failing the caller.
            Logger.warn("Hiding non-existent remote progress")
        }
    }
}
