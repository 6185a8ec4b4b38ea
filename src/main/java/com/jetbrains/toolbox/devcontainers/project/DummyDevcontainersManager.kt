/*
 * Implements DevcontainersManager with no dependencies, backed by a SingleStateFlow seeded with
 * State.Initial and no project or launch logic.
 */
package com.jetbrains.toolbox.devcontainers.project

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import kotlinx.coroutines.flow.StateFlow

internal class DummyDevcontainersManager : DevcontainersManager {
    override val state: StateFlow<DevcontainersManager.State> =
        SingleStateFlow(DevcontainersManager.State.Initial)
}
