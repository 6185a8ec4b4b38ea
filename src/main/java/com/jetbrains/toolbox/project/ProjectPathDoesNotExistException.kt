package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import okio.Path

/**
 * The private constructor means instances can be created only within this class.
 */
class ProjectPathDoesNotExistException private constructor(
    val projectId: ProjectId,
    val path: Path
) : IllegalStateException("Project $projectId at '$path' does not exist")
