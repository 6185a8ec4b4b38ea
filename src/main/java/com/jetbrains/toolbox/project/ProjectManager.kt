/*
 * Exposes the project model as a StateFlow, plus suspending calls to launch a project with a given
 * launch method and to check whether a project id exists. Model lookups scan their collections
 * linearly and yield null or an empty list when nothing matches.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

interface ProjectManager {
    val state: StateFlow<Model>

    suspend fun launch(project: Project, launchMethod: LaunchMethod)

    suspend fun checkExists(projectId: ProjectId): Boolean

    data class Model(
        val projects: Collection<Project>,
        val launchMethods: Collection<LaunchMethod>,
        val launchMethodsForProjects: Map<ProjectId, Map<LaunchMethodId, LaunchMethodPriority>>,
        val linkedProjects: Map<ProjectId, Collection<LinkedProject>>,
        val sources: Map<ProjectId, Collection<ProjectSource>>
    ) {
        /**
         * Returns the first match, so if ids repeat, later projects are never returned.
         */
        fun get(id: ProjectId): Project? = projects.firstOrNull { it.id == id }

        fun get(id: LaunchMethodId): LaunchMethod? = launchMethods.firstOrNull { it.id == id }

        // Launch methods of the project, highest priority first
        fun sortedLaunchMethods(projectId: ProjectId): List<LaunchMethod> =
            launchMethodsForProjects[projectId]
                ?.entries
                ?.sortedByDescending { it.value }
                ?.mapNotNull { (key, _) -> get(key) }
                ?: emptyList()
    }
}
