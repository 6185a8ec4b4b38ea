/*
 * Forwards only true values downstream and drops false ones, so hiding the window never emits
 * false.
 */
package com.jetbrains.toolbox.viewmodel.enterprise

import kotlinx.coroutines.flow.FlowCollector

class LicenseLimitFilterCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    public override suspend fun emit(value: Boolean) {
        if (value) {
            downstream.emit(value)
        }
    }
}
