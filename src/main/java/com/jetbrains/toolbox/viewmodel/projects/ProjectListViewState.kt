/*
 * Holds one snapshot of the project list screen. It keeps favorite projects and file-system
 * projects apart, and adds the devcontainer state and the ids of projects being opened.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.tools.model.ProjectId

data class ProjectListViewState(
    val favoriteProjects: List<FileSystemProjectViewState>,
    val fileSystemProjects: List<FileSystemProjectViewState>,
    val devcontainersState: DevcontainersManager.State,
    val currentlyOpening: List<ProjectId>,
) {
    /**
     * Favorites come first, then file-system projects, with no duplicates removed.
     */
    fun environmentViewProjects(): List<FileSystemProjectViewState> =
        favoriteProjects + fileSystemProjects

    fun isEmpty() = favoriteProjects.isEmpty() && fileSystemProjects.isEmpty()
    fun isNotEmpty() = !isEmpty()
}
