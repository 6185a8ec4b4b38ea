package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.coroutines.flow.first

/** Suspends until this progress is cancelled, then runs [block]. */
internal suspend fun ActionProgress.onCanceled(block: () -> Unit) {
    state.first { it.isCanceled }
    block()
}
