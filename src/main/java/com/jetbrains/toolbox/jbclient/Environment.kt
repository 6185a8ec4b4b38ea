/*
 * Bundles an environment id with its dev environment and source provider, giving data-class
 * equality, hashing and copy over all three.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.project.RemoteProject

internal data class Environment(
    val environmentId: RemoteProject.EnvironmentId,
    val environment: DevEnvironment,
    val provider: DevEnvironmentProvider
)
