/*
 * Pairs a project with the collection of sources it was detected from.
 */
package com.jetbrains.toolbox.project

data class DetectedProject(
    val project: Project,
    val source: Collection<ProjectSource>
)
