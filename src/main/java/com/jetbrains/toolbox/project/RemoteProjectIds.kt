package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId

/**
 * Joins the environment id and remote id with a colon, so "env" and "p1" give "env:p1".
 */
public fun fullRemoteProjectId(environmentId: RemoteProject.EnvironmentId, remoteProjectId: String): ProjectId {
    return ProjectId("${environmentId.value}:$remoteProjectId")
}
