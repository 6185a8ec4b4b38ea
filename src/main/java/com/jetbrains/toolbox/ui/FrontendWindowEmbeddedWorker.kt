/*
 * Starts a coroutine in the given scope that decides whether the embedded frontend window loop
 * should run. It combines the internal settings flag with a reactive query that checks whether
 * frontend processes are allowed and any frontend dialog entity exists. It calls workerLoop on the
 * lazily created FrontendWindowWorker whenever the combined value is false.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

internal class FrontendWindowEmbeddedWorker(
    settingsManager: SettingsManager,
    frontendWindowWorkerLazy: Lazy<FrontendWindowWorker>,
    scope: CoroutineScope,
) {
    init {
        scope.launch {
            val internalEnabled = settingsManager.settings.mapState { it.internal.enabled }
            val externalFrontendEnabled = query {
                FrontendSettingsEntity.allowFrontendProcess && FrontendDialogEntity.all().isNotEmpty()
            }.asValuesFlow()

            // distinctUntilChanged together with collectLatest cancels a running workerLoop as
            // soon as the combined value changes, for example from false to true, and repeated
            // equal values do not restart it.
            externalFrontendEnabled.combine(internalEnabled) { external, internal -> external && internal }
                .distinctUntilChanged()
                .collectLatest {
                    // The embedded loop is skipped only while both flags are set
                    if (it) return@collectLatest
                    // The worker is first created here, so it is never built while the combined
                    // value stays true.
                    frontendWindowWorkerLazy.value.workerLoop()
                }
        }
    }
}
