/*
 * Builds the project list for one dev environment as a single ProjectListViewState flow. It
 * combines projects, remote statuses, tool descriptions, favorite and hidden settings,
 * devcontainer state and the currently opening projects. The flow starts from a value computed at
 * once from current values, with empty status and tool maps and nothing opening. It then rebuilds
 * the whole state through viewState whenever any source emits. markFavorite and markHidden only
 * write settings, and the visible list changes when the settings-derived flows emit. Log
 * collection and safe launching are delegated to the injected collaborators through Kotlin
 * interface delegation.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.CheckedOutProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.project.preferredLaunchMethod
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.util.getPresentablePath
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.impl.release
import com.jetbrains.toolbox.viewmodel.tools.impl.toContentMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant

internal class ProjectListViewModelImpl(
    private val enviromentId: DevEnvironmentId,
    private val projectManager: ProjectManager,
    private val toolManager: ToolManager,
    private val toolStateAggregator: ToolStateAggregator,
    private val remoteStatusAggregator: RemoteProjectStatusAggregator,
    private val settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
    projectLogCollector: ProjectLogCollector,
    devcontainersManager: DevcontainersManager,
    safeProjectLauncher: SafeProjectLauncher,
    private val i18n: StateFlow<I18n>,
    private val supportsFavorites: Boolean,
) : ProjectListViewModel, ProjectLogCollector by projectLogCollector, SafeProjectLauncher by safeProjectLauncher {

    /**
     * Holds favorite project ids as ProjectId.id strings, which is the form
     * toFileSystemProjectViewState looks up.
     */
    private val favoriteProjects = settingsManager.settings.mapState { it.favoriteProjects }
    /**
     * Maps ProjectId.id strings to the instant each project was hidden. Only entries under
     * HiddenFrom.Environment are read, the same scope that markHidden writes to.
     */
    private val hiddenProjects = settingsManager.settings.mapState {
        it.getHiddenProjects(
            ProjectSettings.HiddenFrom.Environment
        )
    }

    /**
     * The default value is built eagerly so subscribers see a project list before the combined
     * flow emits. Status, tool and opening data stay empty until then.
     */
    override val state: StateFlow<ProjectListViewState> = coroutineScope.createFromSuspending(
        defaultValue = viewState(
            projectManager.state.value,
            emptyMap(),
            emptyMap(),
            favoriteProjects.value,
            hiddenProjects.value,
            devcontainersManager.state.value,
            emptyList(),
        )
    ) {
        // The lambda receives values in the same order as the sources above, so adding or
        // reordering a source means updating both lists together.
        combineStates(
            projectManager.state,
            remoteStatusAggregator.statusPerProject(enviromentId),
            toolStateAggregator.getTools(enviromentId),
            favoriteProjects,
            hiddenProjects,
            devcontainersManager.state,
            currentlyOpening,
        ) { projects, statusPerProject, toolDescriptions, favorites, hiddenProjects, devcontainers, opened ->
            viewState(
                projects,
                statusPerProject,
                toolDescriptions,
                favorites,
                hiddenProjects,
                devcontainers,
                opened,
            )
        }
    }

    /**
     * Turns one snapshot of every source into the view state. Projects are ordered newest first,
     * hidden ones are dropped, and each keeps a tool description for its preferred launch method
     * if one applies. The result is then split into favorites and the rest.
     */
    private fun viewState(
        projectModel: ProjectManager.Model,
        statusPerProject: Map<ProjectId, ProjectStatus>,
        toolDescriptions: Map<ChannelId?, ToolDescription>,
        favorites: Set<String>,
        hidden: Map<String, Instant>,
        devcontainersState: DevcontainersManager.State,
        currentlyOpening: List<ProjectId>,
    ): ProjectListViewState {
        // The index by tool id is built only if some preferred method needs a lookup by tool id.
        // With associateBy, the last description wins when two share a toolId.
        val toolDescriptionsByToolId by lazy { toolDescriptions.values.associateBy { it.toolId } }

        // mapNotNull removes projects that toFileSystemProjectViewState rejects as hidden, while
        // keeping the newest-first order for the rest.
        val fileSystemProjects = projectModel.projects
            .filterIsInstance<CheckedOutProject>()
            .sortedByDescending { it.lastModified }
            .mapNotNull { checkedOutProject ->
                val methods = projectModel.sortedLaunchMethods(checkedOutProject.id)
                val preferredMethod = projectModel.preferredLaunchMethod(checkedOutProject.id)
                // A remote tool method links its channel's description only when that tool's
                // counterpart is missing. Install-and-open methods link by tool id, and any other
                // method links nothing.
                val linkedTool = when (preferredMethod) {
                    is RemoteToolLaunchMethod ->
                        toolDescriptions[preferredMethod.remoteChannelId]?.takeIf { it.counterpartStatus.isMissing }

                    is AvailableToolInstallAndOpenProject -> toolDescriptionsByToolId[preferredMethod.toolId]
                    is RemoteAvailableToolLaunchMethod -> toolDescriptionsByToolId[preferredMethod.toolId]
                    else -> null
                }
                val linkedToolDescription = linkedTool?.let { it.toViewState(i18n) }

                // The copy sets the tool description only on projects that survived the hidden
                // check.
                toFileSystemProjectViewState(
                    checkedOutProject,
                    statusPerProject,
                    methods,
                    favorites,
                    hidden
                )?.copy(
                    toolDescription = linkedToolDescription
                )
            }

        // When supportsFavorites is false, every project lands in otherProjects, even ones whose
        // favorite flag is true.
        val (favoriteProjects, otherProjects) = fileSystemProjects.partition { it.favorite && supportsFavorites }

        // Favorites are re-sorted alphabetically by name, while the other projects keep the
        // newest-first order.
        return ProjectListViewState(
            favoriteProjects.sortedBy { it.name },
            otherProjects,
            devcontainersState,
            currentlyOpening
        )
    }

    /**
     * Only persists the change; state picks it up when favoriteProjects emits.
     */
    override fun markFavorite(id: ProjectId, value: Boolean) {
        settingsManager.updateSettings { it.markProjectFavorite(id.id, value) }
    }

    /**
     * Records the hiding time in settings; the project disappears once hiddenProjects emits.
     */
    override fun markHidden(id: ProjectId, value: Boolean) {
        settingsManager.updateSettings { it.markProjectHidden(id.id, value, ProjectSettings.HiddenFrom.Environment) }
    }

    /**
     * Example: hidden at 10:00 with lastModified 09:00 gives null, and 10:00 also gives null
     * because of >=. A lastModified of 11:00 shows the project again.
     */
    private fun toFileSystemProjectViewState(
        checkedOutProject: CheckedOutProject,
        statusPerProject: Map<ProjectId, ProjectStatus>,
        launchMethods: List<LaunchMethod>,
        favorites: Set<String>,
        hidden: Map<String, Instant>,
    ): FileSystemProjectViewState? {
        // A hidden project stays hidden until it is modified after the time it was hidden
        if (hidden[checkedOutProject.id.id]?.let { it >= checkedOutProject.lastModified } == true) return null

        // A when expression with no else must be exhaustive, so these three are the only
        // CheckedOutProject subtypes to handle.
        val fileSystemProjectViewState: FileSystemProjectViewState = when (checkedOutProject) {
            is FileSystemProject -> checkedOutProject.toFileSystemProjectViewState()
            is FleetWorkspace -> checkedOutProject.toFileSystemProjectViewState()
            is RemoteProject -> checkedOutProject.toFileSystemProjectViewState()
        }
        // An EMPTY icon set counts as no icon, so the avatar built by the per-type builder is
        // kept.
        val iconSet = checkedOutProject.iconSet.takeIf { it != IconSet.EMPTY }
        val status = statusPerProject[checkedOutProject.id] ?: ProjectStatus.UNKNOWN
        // The per-type builders fill placeholders for status, favorite and launch methods that are
        // replaced here. Launch methods whose view state is null are dropped.
        return fileSystemProjectViewState.copy(
            status = status,
            iconData = iconSet?.let { ProjectImageIconData(it) } ?: fileSystemProjectViewState.iconData,
            favorite = favorites.contains(checkedOutProject.id.id),
            launchMethods = launchMethods.mapNotNull { it.toViewState(toolManager) }
        )
    }

    /**
     * Local projects get both Hide and opening the directory in the file manager.
     */
    private fun FileSystemProject.toFileSystemProjectViewState(): FileSystemProjectViewState {
        val prettyPrintedLocation = getPresentablePath(directory)
        return FileSystemProjectViewState(
            id,
            name,
            prettyPrintedLocation,
            deleted,
            ProjectStatus.UNKNOWN,
            ProjectAvatarIconData(name, prettyPrintedLocation),
            false,
            listOf(ProjectAction.Hide, ProjectAction.OpenInFileManager(directory)),
            emptyList(),
            null,
        )
    }

    /**
     * Paths are joined with the default ", " separator, so a two-folder workspace shows both
     * locations in one string. Only Hide is offered.
     */
    private fun FleetWorkspace.toFileSystemProjectViewState(): FileSystemProjectViewState {
        val prettyPrintedLocation = paths.joinToString { getPresentablePath(it) }
        return FileSystemProjectViewState(
            id,
            name,
            prettyPrintedLocation,
            deleted,
            ProjectStatus.UNKNOWN,
            ProjectAvatarIconData(name, prettyPrintedLocation),
            false,
            listOf(ProjectAction.Hide),
            emptyList(),
            null,
        )
    }

    /**
     * The location is used as given, without path formatting, and the only action is log
     * collection, with no Hide.
     */
    private fun RemoteProject.toFileSystemProjectViewState(): FileSystemProjectViewState {
        return FileSystemProjectViewState(
            id,
            name,
            location,
            deleted,
            ProjectStatus.UNKNOWN,
            ProjectAvatarIconData(name, location),
            false,
            listOf(ProjectAction.CollectLogs),
            emptyList(),
            null,
        )
    }
}


/**
 * Builds a tool description from the tool's release. The tooltip uses the formatted version with
 * true and the visible version uses false. The local counterpart status is always NotNeeded.
 */
fun ToolDescription.toViewState(
    i18n: StateFlow<I18n>
): InstalledToolViewState.ToolDescriptionViewState {
    val release = release()
    return InstalledToolViewState.ToolDescriptionViewState(
        mode = toContentMode(i18n),
        tooltipText = release.getFormattedVersion(true),
        version = release.getFormattedVersion(false),
        notice = null,
        whatsNew = null,
        localCounterpartStatus = InstalledToolViewState.LocalCounterpartStatus.NotNeeded
    )
}
