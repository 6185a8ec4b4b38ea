/*
 * Opening a project by id delegates to the handler's openProjectImpl.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.tools.model.ProjectId

private suspend fun RecentProjectsHandler.openProjectDeferred(projectId: ProjectId) = openProjectImpl(projectId)
