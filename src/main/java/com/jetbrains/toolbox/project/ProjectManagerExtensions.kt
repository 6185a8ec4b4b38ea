/*
 * Adds a view of a ProjectManager that filters its projects, and a lookup of a project's
 * top-priority launch method.
 */
@file:JvmName("ProjectManagerKt")

package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

/**
 * Delegates all but state, so launch-method maps still hold filtered-out projects.
 */
fun ProjectManager.filteredBy(predicate: (Project) -> Boolean): ProjectManager = object : ProjectManager by this {
    override val state: StateFlow<ProjectManager.Model> = this@filteredBy.state.mapState { model ->
        model.copy(projects = model.projects.filter(predicate))
    }
}

fun ProjectManager.Model.preferredLaunchMethod(projectId: ProjectId): LaunchMethod? =
    sortedLaunchMethods(projectId).firstOrNull()
