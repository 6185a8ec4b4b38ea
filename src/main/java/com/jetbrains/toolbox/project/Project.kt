/*
 * Sealed, serializable base for projects, each giving an id, a display name and an icon set.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.serialization.Serializable

@Serializable
sealed interface Project {

    val id: ProjectId

    val name: String

    val iconSet: IconSet
    
    object Factory
}
