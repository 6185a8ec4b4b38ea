/*
 * Turns the project lists from RemoteProjectSource into detected remote projects and updates them
 * whenever the source changes.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.RemoteEnvironmentProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import kotlinx.coroutines.flow.StateFlow

class RemoteProjectDetector(source: RemoteProjectSource) : ProjectDetector {
    /**
     * Within one environment, the projects are collected into a set, so equal entries collapse.
     * Across environments they are concatenated. Deleted projects are kept and only carry the
     * deleted flag.
     */
    override val state: StateFlow<Collection<DetectedProject>> = source.projects.mapState { projects ->
        projects.flatMap { (id, dto) ->
            dto.projects.mapTo(mutableSetOf()) { project ->
                DetectedProject(
                    project = RemoteProject(
                        environmentId = id.toProjectEnvironmentId(),
                        remoteProjectId = project.id,
                        name = project.name,
                        iconSet = IconSet(project.lightIcon, project.darkIcon),
                        location = project.location,
                        paths = project.paths,
                        lastModified = project.lastModified,
                        source = RemoteProject.Source.Agent,
                        deleted = project.deleted
                    ),
                    source = setOf(RemoteEnvironmentProjectSource.Detected)
                )
            }
        }
    }

}
