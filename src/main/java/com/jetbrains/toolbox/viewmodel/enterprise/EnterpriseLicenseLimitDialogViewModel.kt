/*
 * Decides whether the license-limit dialog should show. A coroutine started at construction feeds
 * each limit status through LicenseLimitFlatMapLatest and writes its output into the private flag.
 * hide clears the flag.
 */
package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.enterprise.EnterpriseLicenseLimitStatusProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class EnterpriseLicenseLimitDialogViewModel(
    windowManager: WindowManager,
    enterpriseLicenseLimitStatusProvider: EnterpriseLicenseLimitStatusProvider,
    coroutineScope: CoroutineScope
) {
    private val _shouldBeDisplayed: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val shouldBeDisplayed: StateFlow<Boolean> = _shouldBeDisplayed.asStateFlow()

    /**
     * This only resets the flag; while the limit is exceeded, the window becoming Shown again sets
     * it back to true.
     */
    fun hide() {
        _shouldBeDisplayed.value = false
    }

    init {
        // transformLatest cancels the previous window watcher on each status change, so a false
        // status yields a single false.
        @OptIn(ExperimentalCoroutinesApi::class)
        coroutineScope.launch {
            // Switches to the window visibility whenever the license limit status changes.
            enterpriseLicenseLimitStatusProvider.isLicenseLimitExceeded
                .transformLatest { LicenseLimitFlatMapLatest(windowManager)(this, it) }
                .collect { _shouldBeDisplayed.value = it }
        }
    }
}
