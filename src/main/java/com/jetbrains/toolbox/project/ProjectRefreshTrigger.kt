/*
 * Broadcasts project refresh requests to subscribers; SCAN is the only event kind.
 */
package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.SharedFlow

interface ProjectRefreshTrigger {
    val events: SharedFlow<Event>

    fun emit(event: Event)

    enum class Event {
        SCAN
    }
}
