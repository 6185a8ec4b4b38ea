/*
 * Maps each window state to whether it equals WindowState.Shown, so the license-limit flow works
 * on Boolean visibility.
 */
package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.flow.FlowCollector

class LicenseLimitMapCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<WindowState> {
    public override suspend fun emit(value: WindowState) {
        downstream.emit(value == WindowState.Shown)
    }
}
