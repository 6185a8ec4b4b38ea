/*
 * Delivers refresh events through a shared flow whose emitters never suspend.
 */
package com.jetbrains.toolbox.project

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class ProjectRefreshTriggerImpl : ProjectRefreshTrigger {

    /**
     * Without replay, events sent while nobody collects are lost; beyond three buffered events,
     * the oldest is dropped.
     */
    private val _events = MutableSharedFlow<ProjectRefreshTrigger.Event>(
        extraBufferCapacity = 3,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override val events: SharedFlow<ProjectRefreshTrigger.Event> = _events.asSharedFlow()

    override fun emit(event: ProjectRefreshTrigger.Event) {
        // Never suspends; the result is ignored.
        _events.tryEmit(event)
    }
}
