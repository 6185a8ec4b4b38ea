/*
 * Presents a progress that lives on the remote side as a local Progress. The state and value flows
 * are requested from the manager's network progress service and republished as StateFlows in the
 * publish scope. A progress the service reports as not found is shown as finished with value 0,
 * while other errors are rethrown. Cancel and hide launch work in the manager's scope and return
 * immediately.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.i18n.notr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class RemoteProgress(
    private val manager: RemoteToolStateManager,
    publishCoroutineScope: CoroutineScope,
    private val progressId: NetworkProgressId,
) : Progress {
    /**
     * Until the remote flow is obtained, the state is an empty, unfinished one with zero steps.
     * Each remote update is converted with the manager's toProgressState extension.
     */
    override val state: StateFlow<ProgressState> =
        manager.coroutineScope.createFromSuspending(
            ProgressState(notr(""), totalSteps = 0L),
        ) {
            val flow: Flow<ProgressState> = try {
                manager.networkProgressStateService.getState(progressId).map {
                    with(manager) { it.toProgressState() }
                }
            } catch (t: Throwable) {
                // The error is swallowed only when it is a not-found error that isFatal does not
                // flag; anything else propagates.
                if (t !is NetworkProgressNotFoundException || isFatal(t)) {
                    throw t
                }
                // The remote progress is already gone, so report it as completed
                SingleStateFlow(ProgressState(notr(""), totalSteps = 0L, isFinished = true))
            }
            // The suspending stateIn waits for the first remote emission and then keeps collecting
            // in publishCoroutineScope.
            return@createFromSuspending flow.stateIn(publishCoroutineScope)
        }

    override val value: StateFlow<Float> =
        manager.coroutineScope.createFromSuspending(
            0f,
        ) {
            val flow: Flow<Float> = try {
                manager.networkProgressStateService.getValue(progressId)
            } catch (t: Throwable) {
                if (t !is NetworkProgressNotFoundException || isFatal(t)) {
                    throw t
                }
                // A vanished progress reports 0f here, while state reports it as finished.
                SingleStateFlow(0f)
            }
            return@createFromSuspending flow.stateIn(publishCoroutineScope)
        }

    /**
     * Returns without waiting for ProgressCanceller to complete.
     */
    override fun cancel(title: LocalizableString) {
        manager.coroutineScope.launch {
            ProgressCanceller(manager, progressId, title).cancel()
        }
    }

    /**
     * Like cancel, this only launches ProgressHider and does not wait for the remote side.
     */
    fun hide() {
        manager.coroutineScope.launch {
            ProgressHider(manager, progressId).hide()
        }
    }
}
