/*
 * Keeps, for each environment, the last list of project stubs that a provider pushed through
 * `onProjectListUpdated`, and turns those stubs into detected projects. The map lives in one state
 * flow, and `state` is derived from it with `mapState`. Each stub becomes a project whose name
 * falls back to the last path segment and whose location falls back to the path. For example, a
 * stub with path /home/u/app and no name or location becomes "app" at /home/u/app, with no icons
 * and a zero modification time. Stubs are shown only for environments that `findEnvironment` still
 * finds.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.RemoteEnvironmentProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Instant

/**
 * The projects that providers list themselves for their environments (manual contents views), as
 * [RemoteProject]s from a cached stub.
 */
class CachedRemoteProjectSource(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val coroutineScope: CoroutineScope,
) : ProjectDetector, RemoteProjectListUpdateListener {
    /**
     * Keyed by environment id. A new list for an id replaces the old list; an empty list keeps the
     * key but yields no projects.
     */
    private val _stubState = MutableStateFlow<Map<DevEnvironmentId, List<CachedProjectStub>>>(emptyMap())
    val stubState: StateFlow<Map<DevEnvironmentId, List<CachedProjectStub>>> = _stubState.asStateFlow()

    /**
     * Called by providers whenever their list changes.
     */
    override fun onProjectListUpdated(environmentId: DevEnvironmentId, projects: List<CachedProjectStub>) {
        // `update` retries its lambda if another update lands at the same time, so concurrent
        // calls for different environments do not drop each other's entries.
        _stubState.update { it + (environmentId to projects) }
    }

    /** Stubs of environments that are gone are dropped. */
    override val state: StateFlow<Collection<DetectedProject>> = stubState.mapState { stubs ->
        stubs.filterKeys { devEnvironmentManager.findEnvironment(it) != null }.flatMap { (id, list) ->
            list.map { stub ->
                DetectedProject(
                    project = RemoteProject(
                        environmentId = id.toProjectEnvironmentId(),
                        remoteProjectId = stub.path,
                        name = stub.name ?: stub.path.substringAfterLast('/'),
                        iconSet = IconSet(null, null),
                        lastModified = Instant.fromEpochMilliseconds(0),
                        deleted = stub.deleted,
                        location = stub.location ?: stub.path,
                        paths = listOf(stub.path),
                        source = RemoteProject.Source.CachedStub,
                    ),
                    source = setOf(RemoteEnvironmentProjectSource.External),
                )
            }
        }
    }
}
