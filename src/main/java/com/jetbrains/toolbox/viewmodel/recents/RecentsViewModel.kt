/*
 * Publishes recent projects as a StateFlow and hides or unhides one project by id, besides the
 * inherited launch operations.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import kotlinx.coroutines.flow.StateFlow

interface RecentsViewModel : SafeProjectLauncher {
    val state: StateFlow<RecentProjectsState>
    fun markHidden(projectId: ProjectId, hidden: Boolean)
}
