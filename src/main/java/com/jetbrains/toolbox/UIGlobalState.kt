/*
 * Pairs the current modal UI state with a stream of UI events. The state changes through a
 * transform function, and events go through a suspending call.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface UIGlobalState {
    val state: StateFlow<UIModalState>

    val events: SharedFlow<UIEvent>

    fun updateState(transform: (UIModalState) -> UIModalState)

    suspend fun processEvent(event: UIEvent)
}
