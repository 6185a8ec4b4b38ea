/*
 * Asks the remote progress service to cancel one progress. The title is sent already localized
 * with the manager's current i18n value and wrapped as KeepAsIs.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.i18n.localize
import org.tinylog.kotlin.Logger

class ProgressCanceller(
    private val manager: RemoteToolStateManager,
    private val progressId: NetworkProgressId,
    private val title: LocalizableString,
) {
    suspend fun cancel() {
        try {
            // The title is localized here at call time, so the text sent reflects the i18n value
            // current at cancellation.
            manager.networkProgressStateService.cancel(progressId, LocalizableStringDto.KeepAsIs(title.localize(manager.i18n.value)))
        } catch (e: Throwable) {
            // Only a missing remote progress is tolerated; everything else propagates
            if (e !is NetworkProgressNotFoundException || isFatal(e)) {
                throw e
            }
            // A non-fatal not-found error ends here with only a warning, so cancel returns
            // normally for a progress already gone remotely.
            Logger.warn("Cancelling non-existent remote progress")
        }
    }
}
