/*
 * Turns the remote project source's cached environments into launch methods for remote projects.
 * externalStateFlow runs each snapshot of source.projects through getProjectLaunchMethods, giving
 * a map from full remote project id to prioritized methods. getLaunchMethods then only looks up a
 * project's entry, and returns nothing for projects that are not remote. Each cached project lists
 * indexes into its environment's shared launch-method list. These indexes are resolved, converted
 * to installed or available domain methods, and ranked by their position in the list.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.fullRemoteProjectId
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class RemoteToolLaunchMethodUpdater(source: RemoteProjectSource, coroutineScope: CoroutineScope) :
    LaunchMethodUpdater<Map<ProjectId, List<LaunchMethodWithPriority>>>(coroutineScope) {

    override val externalStateFlow: StateFlow<Map<ProjectId, List<LaunchMethodWithPriority>>> =
        source.projects.mapState { getProjectLaunchMethods(it) }
    override val order = 6

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: Map<ProjectId, List<LaunchMethodWithPriority>>,
    ): List<LaunchMethodWithPriority> {
        if (project !is RemoteProject) return emptyList()
        // A remote project missing from the latest snapshot gets an empty list rather than null.
        return externalState[project.id] ?: emptyList()
    }

    @VisibleForTesting
    fun getProjectLaunchMethods(
        map: Map<DevEnvironmentId, CachedEnvironmentDto>,
    ): Map<ProjectId, List<LaunchMethodWithPriority>> = buildMap {
        map.forEach { (devEnvId, cachedEnvironment) ->
            val remoteProjectEnvironmentId = devEnvId.toProjectEnvironmentId()
            cachedEnvironment.projects.forEach { cachedProject ->
                val remoteProjectId = fullRemoteProjectId(remoteProjectEnvironmentId, cachedProject.id)
                // Out-of-range indexes are skipped but still use up their position. For listed
                // indexes [4, 99, 0] where 99 is out of range, the two kept methods get tie
                // breakers 2 and 0, both under type OTHER.
                val launchMethods = cachedProject.launchMethods.mapIndexedNotNull { index, launchMethodIndex ->
                    val launchMethod = cachedEnvironment.launchMethods.getOrNull(launchMethodIndex)
                        ?: return@mapIndexedNotNull null
                    // Methods listed earlier for the project get a higher tie breaker
                    LaunchMethodWithPriority(
                        method = launchMethod.toDomainMethod(remoteProjectEnvironmentId),
                        priority = LaunchMethodPriority(
                            LaunchMethodPriority.Type.OTHER,
                            (cachedProject.launchMethods.lastIndex - index).toLong()
                        )
                    )
                }
                // A full project id that occurs twice in the input is overwritten, so only the
                // later entry's methods remain.
                put(remoteProjectId, launchMethods)
            }
        }
    }
}

/**
 * The when has no else branch, so each subtype of the DTO launch method must be handled by one of
 * these two branches.
 */
private fun CachedEnvironmentDto.LaunchMethod.toDomainMethod(remoteProjectEnvironmentId: RemoteProject.EnvironmentId): LaunchMethod {
    return when (this) {
        is CachedEnvironmentDto.AvailableToolLaunchMethod -> this.availableToDomain(remoteProjectEnvironmentId)
        is CachedEnvironmentDto.InstalledToolLaunchMethod -> this.installedToDomain(remoteProjectEnvironmentId)
    }
}

/**
 * The install- prefix keeps an available method's id distinct from an installed method's id for
 * the same environment and launch method id.
 */
private fun CachedEnvironmentDto.AvailableToolLaunchMethod.availableToDomain(
    remoteProjectEnvironmentId: RemoteProject.EnvironmentId,
): RemoteAvailableToolLaunchMethod {
    return RemoteAvailableToolLaunchMethod(
        LaunchMethodId("install-${remoteProjectEnvironmentId.value}:${this.launchMethodId}"),
        toolId,
        name
    )
}

/**
 * The id joins the environment id and the launch method id with a colon, and the DTO channel id is
 * converted through DtoMappers.toLocal.
 */
private fun CachedEnvironmentDto.InstalledToolLaunchMethod.installedToDomain(remoteProjectEnvironmentId: RemoteProject.EnvironmentId): RemoteToolLaunchMethod {
    return RemoteToolLaunchMethod(
        LaunchMethodId("${remoteProjectEnvironmentId.value}:${this.launchMethodId}"),
        remoteChannelId = with(DtoMappers) { channelId.value.toLocal() },
        toolId = toolId,
        name = name,
        icon = icon
    )
}
