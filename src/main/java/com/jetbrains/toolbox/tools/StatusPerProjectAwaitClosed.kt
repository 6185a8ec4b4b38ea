package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Resets the project statuses to an empty map once the manager is closed, also on failure or cancellation
internal suspend fun AbstractToolProcessManager.awaitClosedAndReset(
    outerStateFlow: MutableStateFlow<StateFlow<Map<ProjectId, ProjectStatus>>>,
) {
    try {
        awaitClosed()
    } finally {
        // A new inner flow replaces the old one rather than clearing it, so the old flow keeps its
        // last value.
        outerStateFlow.value = MutableStateFlow(emptyMap())
    }
}
