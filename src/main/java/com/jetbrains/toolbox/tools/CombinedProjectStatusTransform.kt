/*
 * Reduces a snapshot of process states to one status per project, keeping the lowest status when
 * several processes list the same project; invoke emits that map to the collector.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.FlowCollector

class CombinedProjectStatusTransform {

    fun statusPerProject(states: List<ToolProcessState>): Map<ProjectId, ProjectStatus> =
        states.fold(emptyMap<ProjectId, ProjectStatus>()) { statuses, state ->
            val projects: Collection<ProjectId> = (state as? ToolProcessState.HasProjects)?.projects ?: emptyList()
            // States that are not HasProjects give an empty project list, so they leave the map
            // unchanged.
            val status = state.toProjectStatus()
            projects.fold(statuses) { result, project ->
                val currentStatus = result[project]
                // minOf keeps the lower status by ProjectStatus ordering: if P is listed with S1
                // and then S2, where S1 < S2, P ends with S1, and it would also end with S1 in the
                // reverse order.
                result + (project to (currentStatus?.let { minOf(it, status) } ?: status))
            }
        }

    suspend operator fun invoke(
        collector: FlowCollector<Map<ProjectId, ProjectStatus>>,
        states: Array<ToolProcessState>
    ) {
        val combined = statusPerProject(states.toList())

        collector.emit(combined)
    }
}
