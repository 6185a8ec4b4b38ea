package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the values that are true.
internal class ScanFilterCollector<T>(
    private val downstream: FlowCollector<T>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The cast requires every value to be a Boolean; false values are dropped.
        if (value as Boolean) downstream.emit(value)
    }
}
