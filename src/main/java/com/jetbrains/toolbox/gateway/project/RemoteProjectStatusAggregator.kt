/*
 * Declares state flows of status per project: one property, and one method that returns the map
 * for a given dev environment.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

interface RemoteProjectStatusAggregator {

    val statusPerProject: StateFlow<Map<ProjectId, ProjectStatus>>

    fun statusPerProject(environmentId: DevEnvironmentId): StateFlow<Map<ProjectId, ProjectStatus>>
}
