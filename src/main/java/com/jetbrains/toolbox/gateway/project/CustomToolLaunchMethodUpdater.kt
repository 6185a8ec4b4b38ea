/*
 * Builds a launch method for each remote project whose environment has a custom launch provider,
 * and returns it when that project is asked for. The map in externalStateFlow is rebuilt from
 * source.state whenever the detected projects change. getLaunchMethods only looks a project up by
 * its id in that map. Projects that are not remote, or whose environment has no provider, get no
 * launch method.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.UriLaunchMethod
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class CustomToolLaunchMethodUpdater(source: CachedRemoteProjectSource, customLaunchService: CustomLaunchService, coroutineScope: CoroutineScope) :
    LaunchMethodUpdater<Map<ProjectId, LaunchMethodWithPriority>>(coroutineScope) {

    override val order: Int = 6
    /**
     * Keys are project ids, so if two detected projects share an id, the later one replaces the
     * earlier entry.
     */
    override val externalStateFlow: StateFlow<Map<ProjectId, LaunchMethodWithPriority>> = source.state.mapState { detectedProjects ->
        buildMap {
            for (detectedProject in detectedProjects) {
                val p = detectedProject.project as? RemoteProject ?: continue
                val launcher = customLaunchService.getProvider(p.environmentId.value) ?: continue
                val launchMethod = UriLaunchMethod(
                    id = LaunchMethodId("uri"),
                    environmentId = p.environmentId.value,
                    name = launcher.name,
                    icon = launcher.icon
                )
                // Each entry gets priority type OTHER with value 0 and a fixed method id of "uri".
                // Only the name and icon come from the provider.
                put(p.id, LaunchMethodWithPriority(launchMethod, LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, 0L)))
            }
        }
    }

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: Map<ProjectId, LaunchMethodWithPriority>
    ): List<LaunchMethodWithPriority> {
        if (project !is RemoteProject) {
            return emptyList()
        }
        // A project with no entry in the map yields an empty list, not null.
        return listOfNotNull(externalState[project.id])
    }
}
