/*
 * Builds a snapshot of statuses per project by reading the current value of each process state
 * flow, without suspending. Each process then marks every project it reports.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.StateFlow

internal class StatusPerProjectCombiner(
    private val flows: List<StateFlow<ToolProcessState>>,
) : () -> Map<ProjectId, ProjectStatus> {
    // A project shared by several processes gets the lowest of their statuses
    override fun invoke(): Map<ProjectId, ProjectStatus> = flows.map { it.value }
        .fold(emptyMap<ProjectId, ProjectStatus>()) { acc, state ->
            val projects = (state as? ToolProcessState.HasProjects)?.projects.orEmpty()
            // A state that is not HasProjects has an empty project list, so it adds nothing,
            // although its status is still computed.
            val status = state.toProjectStatus()
            (projects.fold(acc) { map, project ->
                map + (project to minOf(map[project] ?: status, status))
            })
        }
}
