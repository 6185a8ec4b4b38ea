/*
 * Enumerates project statuses, each carrying a public active flag and a private progress flag, and
 * turns a tool process state into one status for each open project.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcessState

enum class ProjectStatus(val active: Boolean, private val progress: Boolean) {
    UNKNOWN(active = false, progress = false),

    CLOSED(active = false, progress = false),

    PREPARING(active = false, progress = true),

    WORKING(active = true, progress = true),

    READY(progress = false, active = true),

    ERROR(progress = false, active = false);

    companion object {
        /** The status of each project the process has open. */
        fun perProject(state: ToolProcessState): Map<ProjectId, ProjectStatus> =
            (state as? ToolProcessState.HasProjects)?.projects.orEmpty().associateWith { state.toProjectStatus() }
    }
}
