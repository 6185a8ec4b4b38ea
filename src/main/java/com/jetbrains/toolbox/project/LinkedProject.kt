/*
 * Describes a project link as a closed set of two serializable cases, each carrying a project id,
 * so a `when` over them can be exhaustive.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.serialization.Serializable

@Serializable
sealed interface LinkedProject {

    val projectId: ProjectId

    @Serializable
    data class HasVcsRoot(override val projectId: ProjectId) : LinkedProject

    @Serializable
    data class IsVcsRoot(override val projectId: ProjectId) : LinkedProject
}
