package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import okio.Path

/**
 * Thrown when a project is opened whose path no longer exists.
 */
class ProjectPathDoesNotExistException(
    val projectId: ProjectId,
    val path: Path
) : IllegalStateException("Project $projectId at '$path' does not exist")
