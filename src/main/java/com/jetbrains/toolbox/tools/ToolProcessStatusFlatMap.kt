package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll

class ToolProcessStatusFlatMap {

    suspend operator fun invoke(
        collector: FlowCollector<Map<ProjectId, ProjectStatus>>,
        processes: Set<ToolProcess>
    ) {
        val aggregatedFlow: StateFlow<Map<ProjectId, ProjectStatus>> = if (processes.isEmpty()) {
            // If there are no processes, we emit initial empty map.
            SingleStateFlow(emptyMap())
        } else {
            // Launched processes get their state changes aggregated into a map
            // listing each project with its status (the minimum among the processes related to it).
            val flows = processes.map { it.getState() }

            // Combining zero flows would never emit, so the empty set is handled by the branch
            // above.
            require(flows.isNotEmpty()) { "The list of flows must contain at least one element." }
            DerivedStateFlow(
                { CombinedProjectStatusTransform().statusPerProject(flows.map { it.value }) },
                CombinedProjectStatusFlow(flows.toList().toTypedArray())
            )
        }

        // Collecting a StateFlow never completes, so this suspends until cancelled.
        collector.emitAll(aggregatedFlow)
    }
}
