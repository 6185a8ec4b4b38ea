/*
 * Holds the recent-projects screen state as separate active and closed lists. Each Project entry
 * implements ProjectViewState and adds the environment details and the actions the UI can offer
 * for that project.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import okio.Path

data class RecentProjectsState(val active: List<Project>, val closed: List<Project>) {
    /**
     * This is an initializer, not a getter, so it is computed once when the state is built. It is
     * false only when both lists are empty.
     */
    val hasProjects = active.isNotEmpty() || closed.isNotEmpty()

    data class Project(
        val projectId: ProjectId,
        override val name: String,
        override val location: String,
        override val deleted: Boolean,
        val environmentName: String?,
        val environmentIcon: Image?,
        override val iconData: ProjectIconData,
        override val status: ProjectStatus,
        val active: Boolean,
        val actions: List<Action>,
        override val launchMethods: List<LaunchMethodViewState>,
        override val toolDescription: InstalledToolViewState.ToolDescriptionViewState?
    ) : ProjectViewState {
        // Being sealed, Action is a closed set of per-project actions. A `when` over it can
        // therefore be exhaustive without an else branch.
        sealed interface Action {
            data object Hide : Action

            data class OpenInFileManager(val path: Path) : Action

            /**
             * Both the id and the display name are carried, so the target can be shown without
             * another lookup.
             */
            data class GoToEnvironment(val id: DevEnvironmentId, val name: String) : Action
        }
    }
}
