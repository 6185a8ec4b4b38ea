/*
 * Builds the recent-projects screen state by combining the project model, remote project statuses,
 * tool descriptions, hidden-project settings and a live map of development environments into a
 * RecentProjectsState split into active and closed lists. The environment map is first filled from
 * the providers' current values and then kept current by nested collectors on the UI scope that
 * rewrite an entry whenever providers, environment lists or environment names change. The public
 * state starts from a snapshot built with empty status and tool maps and then follows every change
 * of the five sources through viewState. Hiding, launching and choosing a custom launch method go
 * to the settings manager and the project launcher.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.CheckedOutProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.preferredLaunchMethod
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.util.getPresentablePath
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.projects.toViewState
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState.Project
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState.Project.Action.GoToEnvironment
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState.Project.Action.Hide
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState.Project.Action.OpenInFileManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

class RecentsViewModelImpl(
    private val projectManager: ProjectManager,
    private val safeProjectLauncher: SafeProjectLauncher,
    private val settingsManager: SettingsManager,
    private val toolManager: ToolManager,
    private val toolStateAggregator: ToolStateAggregator,
    private val i18n: I18n,
    coroutineScope: CoroutineScope,
    uiCoroutineScope: CoroutineScope,
    private val devEnvironmentManager: DevEnvironmentManager,
    remoteStatusAggregator: RemoteProjectStatusAggregator,
) : RecentsViewModel {
    /**
     * Read from the launcher on every access, so it is exactly the launcher's flow.
     */
    override val currentlyOpening: StateFlow<List<ProjectId>>
        get() = safeProjectLauncher.currentlyOpening

    /**
     * Maps a project id string to the instant the project was hidden from Recents; viewState
     * compares that instant with the project's last modification.
     */
    private val hiddenProjects: StateFlow<Map<String, Instant>> =
        settingsManager.settings.mapState { it.getHiddenProjects(ProjectSettings.HiddenFrom.Recents) }

    /**
     * Display data for one environment as shown next to a remote project: its id, its provider's
     * icon and its latest name.
     */
    data class Environment(
        val id: DevEnvironmentId,
        val icon: Image?,
        val name: String,
    )

    /**
     * Filled from the providers' current values so the first viewState can already show
     * environment names. Providers whose environment list is null add nothing. Keys are the
     * project-side environment ids, so a RemoteProject.environmentId can be looked up directly.
     */
    internal val environments = MutableStateFlow(buildMap<RemoteProject.EnvironmentId, Environment> {
        for (provider in devEnvironmentManager.providers.value) {
            provider.environments.value?.forEach { environment ->
                put(
                    environment.id.toProjectEnvironmentId(),
                    Environment(
                        environment.id,
                        provider.icon?.let { getImage(it) },
                        environment.name.value
                    )
                )
            }
        }
    })

    init {
        // Keep environment names up to date as providers, environments and names change
        uiCoroutineScope.launch {
            // collectLatest cancels the previous coroutineScope when the provider list changes,
            // which stops the collectors for the old providers; coroutineScope keeps each block
            // running until that cancellation because its children never complete on their own.
            devEnvironmentManager.providers.collectLatest { providers ->
                kotlinx.coroutines.coroutineScope { providers.forEach { provider ->
                    launch {
                        provider.environments.collectLatest { environments ->
                            if (environments == null) return@collectLatest
                            kotlinx.coroutines.coroutineScope { environments.forEach { environment ->
                                val environmentId = environment.id.toProjectEnvironmentId()
                                launch {
                                    // Each name emission replaces the whole entry through update,
                                    // whose compare-and-set loop keeps the writes of the
                                    // collectors for other environments from being lost.
                                    environment.name.collectLatest { name ->
                                        this@RecentsViewModelImpl.environments.update { prev ->
                                            prev + (environmentId to Environment(
                                                environment.id,
                                                provider.icon?.let { getImage(it) },
                                                name
                                            ))
                                        }
                                    }
                                }
                            } }
                        }
                    }
                } }
            }
        }
    }

    /**
     * Until the combined flow emits, the snapshot has no statuses or tool descriptions, so every
     * project shows ProjectStatus.UNKNOWN and no tool.
     */
    override val state: StateFlow<RecentProjectsState> =
        coroutineScope.createFromSuspending(
            viewState(
                projectManager.state.value,
                emptyMap(),
                emptyMap(),
                hiddenProjects.value,
                environments.value,
            )
        ) {
            combineStates(
                projectManager.state,
                remoteStatusAggregator.statusPerProject,
                toolStateAggregator.getTools(),
                hiddenProjects,
                environments,
                ::viewState
            )
        }

    /**
     * Depends only on its arguments, so combineStates can call it again for any change in any of
     * the five sources.
     */
    internal fun viewState(
        projectModel: ProjectManager.Model,
        statusPerProject: Map<ProjectId, ProjectStatus>,
        toolDescriptions: Map<Pair<DevEnvironmentId, ChannelId?>, ToolDescription>,
        hidden: Map<String, Instant>,
        environments: Map<RemoteProject.EnvironmentId, Environment>,
    ): RecentProjectsState {
        // Only checked-out projects are listed, newest first; the active and closed lists keep
        // this order because the split below walks it in sequence.
        val allProjects = projectModel.projects
            .filterIsInstance<CheckedOutProject>()
            .sortedByDescending { it.lastModified }
            .mapNotNull { project ->
                // Skip projects hidden since their last modification
                hidden[project.id.id]?.let {
                    // A project stays hidden only while the hide instant is not older than its
                    // last change: hidden at 100 and modified at 90 (or at 100) it is dropped,
                    // while a change at 120 makes it visible again.
                    if (it >= project.lastModified) return@mapNotNull null
                }

                // Null for local projects and for remote projects whose environment is not in the
                // map yet.
                val environment = if (project is RemoteProject) {
                    environments[project.environmentId]
                } else {
                    null
                }
                // Such projects fall back to the local environment, which decides which tool
                // descriptions are considered below.
                val environmentId = environment?.id ?: DevEnvironmentId.Local

                // The when has no else branch, so it must cover every subtype of
                // CheckedOutProject; a new subtype will not compile until it gets a location here.
                val location = when (project) {
                    is FileSystemProject -> getPresentablePath(project.path)
                    is RemoteProject -> project.location
                    is FleetWorkspace -> project.paths.joinToString(", ")
                }
                val launchMethods = projectModel.sortedLaunchMethods(project.id)

                // Only file system projects with a directory get the open-in-file-manager action.
                val showInDirAction =
                    (project as? FileSystemProject)?.directory?.let { OpenInFileManager(it) }
                val goToLocalEnvAction =
                    environment?.let { GoToEnvironment(it.id, it.name) }
                val closeAction = Hide

                // The order is open in file manager, go to environment, hide; Hide is always
                // present.
                val actions = listOfNotNull(
                    showInDirAction, goToLocalEnvAction, closeAction
                )
                val status = statusPerProject[project.id] ?: ProjectStatus.UNKNOWN
                // The project's own icons are used unless its icon set is IconSet.EMPTY; otherwise
                // an avatar is built from the name and location.
                val avatar =
                    project.iconSet.takeUnless { it == IconSet.EMPTY }?.let { ProjectImageIconData(it) }
                        ?: ProjectAvatarIconData(project.name, location)

                // Lazy, so the filter runs only when the preferred launch method needs a lookup by
                // tool id. associateBy keeps the last description when two share a toolId.
                val toolDescriptionsByToolId by lazy {
                    toolDescriptions
                        .filterKeys { (env, _) -> env == environmentId }
                        .values
                        .associateBy { it -> it.toolId }
                }
                // Only three kinds of preferred launch method produce a tool description; any
                // other kind, or no preferred method, leaves the project without one.
                val tool = projectModel.preferredLaunchMethod(project.id)
                    ?.let<LaunchMethod, ToolDescription?> {
                        when (it) {
                            is RemoteToolLaunchMethod -> {
                                // For a remote tool the description is found by environment and
                                // channel and kept only when its counterpart status reports it
                                // missing.
                                toolDescriptions[environmentId to it.remoteChannelId]
                                    ?.takeIf { it.counterpartStatus.isMissing }
                            }

                            is AvailableToolInstallAndOpenProject -> {
                                toolDescriptionsByToolId[it.toolId]
                            }

                            is RemoteAvailableToolLaunchMethod -> {
                                toolDescriptionsByToolId[it.toolId]
                            }

                            else -> {
                                null
                            }
                        }
                    }?.toViewState(SingleStateFlow(i18n))
                Project(
                    projectId = project.id,
                    name = project.name,
                    location = location,
                    deleted = project.deleted,
                    environmentName = environment?.name,
                    environmentIcon = environment?.icon,
                    iconData = avatar,
                    status = status,
                    active = status.active,
                    actions = actions,
                    launchMethods = launchMethods.mapNotNull {
                        // Launch methods whose view state comes back null are left out of the
                        // list.
                        it.toViewState(
                            toolManager
                        )
                    },
                    toolDescription = tool,
                )
            }

        // Active and closed projects are split by the active flag that was taken from the status
        // above.
        val activeProjects: MutableList<Project> = mutableListOf()
        val closedProjects: MutableList<Project> = mutableListOf()
        allProjects.forEach {
            when (it.active) {
                true -> activeProjects.add(it)
                false -> closedProjects.add(it)
            }
        }
        return RecentProjectsState(activeProjects, closedProjects)
    }

    override fun markHidden(id: ProjectId, value: Boolean) {
        // The value is passed through to the settings; the change comes back through
        // hiddenProjects and the next viewState.
        settingsManager.updateSettings { it.markProjectHidden(id.id, value, ProjectSettings.HiddenFrom.Recents) }
    }

    /**
     * Returns whatever the launcher returns, including null.
     */
    override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): SafeProjectLauncher.Result? =
        safeProjectLauncher.launchProjectWithDefaultMethod(projectId)

    override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: String) =
        safeProjectLauncher.setCustomLaunchMethod(projectId, launchMethodId)
}
