/*
 * Keeps the app-wide modal UI state as a StateFlow and broadcasts one-off UI events as a
 * SharedFlow, exposing only read-only views so changes go through updateState and processEvent.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UIGlobalStateManager : UIGlobalState {
    private val _state: MutableStateFlow<UIModalState> = MutableStateFlow(UIModalState.Normal)
    override val state: StateFlow<UIModalState> = _state.asStateFlow()

    /**
     * Without replay, only current subscribers get an event; the extra buffer lets emit return
     * without suspending, dropping the oldest pending event once four are queued.
     */
    private val _events: MutableSharedFlow<UIEvent> =
        MutableSharedFlow(replay = 0, extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: SharedFlow<UIEvent> = _events.asSharedFlow()

    override fun updateState(function: (UIModalState) -> UIModalState) {
        _state.update(function)
    }

    override suspend fun processEvent(event: UIEvent) {
        _events.emit(event)
    }
}
