/*
 * Merges several process-state flows into one flow of per-project status maps.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

class CombinedProjectStatusFlow(
    private val flowArray: Array<out Flow<ToolProcessState>>
) : Flow<Map<ProjectId, ProjectStatus>> {

    /**
     * combineTransform emits nothing until every source has emitted once; after that, each change
     * passes all the latest states to a new transform, which emits one merged map.
     */
    override suspend fun collect(collector: FlowCollector<Map<ProjectId, ProjectStatus>>) =
        combineTransform<ToolProcessState, Map<ProjectId, ProjectStatus>>(*flowArray) { values ->
            CombinedProjectStatusTransform().invoke(this, values)
        }.collect(collector)
}
