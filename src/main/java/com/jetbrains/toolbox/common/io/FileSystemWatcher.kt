package com.jetbrains.toolbox.common.io

import kotlinx.coroutines.flow.SharedFlow
import okio.Path

/**
 * All registered paths share one events stream, so each subscriber must filter by event type and
 * file.
 */
interface FileSystemWatcher {

    data class Event(val type: EventType, val file: Path)

    enum class EventType { CREATE, DELETE, CHANGE, DIRTY }

    /**
     * All watch [Event]s raised by all files registered with [watch]. Make sure to filter for the event you are interested in.
     */
    val events: SharedFlow<Event>

    /**
     * Starts watching the given files and subdirectories for any file changes.
     */
    fun watch(vararg file: Path)

    /**
     * Removes the given files and subdirectories from the watcher so that no more events are raised for it.
     */
    fun stopWatching(vararg file: Path)

}
