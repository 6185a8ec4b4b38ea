/*
 * Publishes devcontainers as one StateFlow whose state separates not-yet-loaded, integration
 * missing, a failure message, or the collected projects.
 */
package com.jetbrains.toolbox.project.devcontainers

import kotlinx.coroutines.flow.StateFlow

interface DevcontainersManager {
    sealed interface State {
        data object Initial : State
        data object IntegrationUnavailable : State
        data class Failure(val errorMessage: String) : State
        data class Collected(val devcontainers: List<DevcontainerProject>) : State
    }

    val state: StateFlow<State>
}
