package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * While the license limit is exceeded, emits `true` each time the window is shown;
 * otherwise emits a single `false`.
 */
class LicenseLimitFlatMapLatest(private val windowManager: WindowManager) {
    suspend operator fun invoke(collector: FlowCollector<Boolean>, isLicenseLimitExceeded: Boolean) {
        // Hiding the window never emits false here, so a shown dialog stays until hide() or the
        // limit clears.
        val source: Flow<Boolean> = if (isLicenseLimitExceeded) {
            val isShown: Flow<Boolean> = flow { windowManager.windowState.collect(LicenseLimitMapCollector<Boolean>(this)) }
            flow { isShown.collect(LicenseLimitFilterCollector<Boolean>(this)) }
        } else SingleStateFlow(false)
        // Suspends until the source ends or the next status cancels it.
        collector.emitAll(source)
    }
}
