/*
 * Publishes the currently known devcontainers as an observable list.
 */
package com.jetbrains.toolbox.devcontainers.watcher

import com.jetbrains.toolbox.devcontainers.Devcontainer
import kotlinx.coroutines.flow.StateFlow

interface DevcontainersWatcher {
    val state: StateFlow<List<Devcontainer>>
}
