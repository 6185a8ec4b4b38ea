/*
 * Declares a launcher that opens a project with its default launch method and reports the outcome,
 * while publishing the ids currently being opened as a StateFlow.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

interface SafeProjectLauncher {
    val currentlyOpening: StateFlow<List<ProjectId>>
    suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): Result?
    fun setCustomLaunchMethod(projectId: ProjectId, launchMethod: String)

    /**
     * Result is sealed, so a when over it can be exhaustive, and only PathDoesNotExist carries
     * data.
     */
    sealed interface Result {
        data object Success : Result
        data class PathDoesNotExist(val projectId: ProjectId, val path: String) : Result
        data object NoProject : Result
        data object NoLaunchMethod : Result
        data object ToolNotInstalled : Result
        data object Error : Result
    }
}
