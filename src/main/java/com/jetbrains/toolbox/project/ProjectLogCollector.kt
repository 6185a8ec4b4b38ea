package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId

/**
 * Single-method callback that collects logs for one project id.
 */
public fun interface ProjectLogCollector {
    public fun collectLogs(projectId: ProjectId)
}
