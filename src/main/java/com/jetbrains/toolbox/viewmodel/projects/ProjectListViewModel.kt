/*
 * Exposes the project list as a StateFlow and takes favorite and hidden toggles by ProjectId; log
 * collection and launching come from the parent interfaces.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

interface ProjectListViewModel : ProjectLogCollector, SafeProjectLauncher {
    val state: StateFlow<ProjectListViewState>

    fun markFavorite(
        projectId: ProjectId,
        favorite: Boolean,
    )
    fun markHidden(
        projectId: ProjectId,
        hidden: Boolean,
    )
}
