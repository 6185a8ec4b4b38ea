/*
 * Converts a dev environment id to a remote project environment id by wrapping its string form.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.project.RemoteProject

fun DevEnvironmentId.toProjectEnvironmentId(): RemoteProject.EnvironmentId = RemoteProject.EnvironmentId(toString())
