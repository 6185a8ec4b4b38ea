/*
 * Reports no project status at all: the shared flow and the per-environment flow both hold an
 * empty map that never changes.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

class DummyRemoteProjectStatusAggregator : RemoteProjectStatusAggregator {
    override val statusPerProject: StateFlow<Map<ProjectId, ProjectStatus>> = SingleStateFlow<Map<ProjectId, ProjectStatus>>(emptyMap())
    /**
     * The environment id is ignored, and each call returns a new empty flow.
     */
    override fun statusPerProject(enviromentId: DevEnvironmentId): StateFlow<Map<ProjectId, ProjectStatus>> = SingleStateFlow(emptyMap())
}
