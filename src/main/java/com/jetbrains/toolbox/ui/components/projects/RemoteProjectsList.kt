/*
 * Renders a remote environment's filesystem projects as a list with collapsible sections, one item
 * per project from the view model's state. Each item can launch its project, hide it, or open a
 * context menu. A launch that reports a missing path stores dialog state, which
 * NonExistentProjectDialog shows and clears again. Clicks are logged as usage statistics. An
 * optional project id is turned into a list index and scrolled to once.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher

import org.jetbrains.crystal.animations.highlightable
import org.jetbrains.crystal.layout.defaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun RemoteProjectsList(
    projectsViewModel: ProjectListViewModel,
    locateProject: ProjectId? = null,
    scrollableColumnPadding: PaddingValues = defaultScrollablePadding,
    itemContentPadding: PaddingValues = DefaultGatewayMiddleItemContentPadding
) {
    val statisticsManager = LocalStatisticsManager.current
    val projectViewState by projectsViewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()

    val projects = projectViewState.fileSystemProjects
    // With no projects, a placeholder is shown and the function returns before any of the
    // remembered state below is created.
    if (projects.isEmpty()) {
        NoProjects(false)
        return
    }

    val remoteEnvId = LocalRemoteEnvironmentId.current

    // Null means no dialog is shown. It is set only when a launch reports a path that does not
    // exist, and the dialog's dismiss callback resets it to null.
    var nonExistentProjectDialogState: NonExistentProjectDialogState? by remember { mutableStateOf(null) }

    val projectsList = projects.map { project ->
        val hideInteractionSource = remember { MutableInteractionSource() }
        val showTooltipForDeleted = !hideInteractionSource.collectIsHoveredAsState().value
        ListItem(key = project.projectId.id) { innerModifier ->
            var description by remember { mutableStateOf(project.location.breakable()) }
            // Marks the item as the target for highlighting this project's id.
            val highlightModifier =
                innerModifier.highlightable(HighlightedProject(project.projectId))

            Project(project, {
                openProjectWithErrorHandling(projectsViewModel, project, scope) {
                    // Only a PathDoesNotExist result opens the dialog; this callback ignores every
                    // other result.
                    if (it is SafeProjectLauncher.Result.PathDoesNotExist) {
                        nonExistentProjectDialogState = NonExistentProjectDialogState(it.projectId, it.path)
                    }
                }
                // The launch counter is logged on every click as a mouse action, whatever result
                // the callback above receives.
                statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
                    action = FusEnums.UIAction.LAUNCH
                    generator = FusEnums.UIGenerator.MOUSE
                }
                // The remote click event is logged only when an environment id is available from
                // the composition. It records the provider, the environment and the project id.
                if (remoteEnvId != null) {
                    statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteProjectClick) {
                        pluginId = remoteEnvId.providerId.id
                        setEnvironmentId(remoteEnvId.environmentId)
                        setProject(project.projectId.id)
                        source = FusEnums.UISource.REMOTE_ENVIRONMENT_VIEW
                    }
                }
            }, { projectsViewModel.markHidden(project.projectId, true) },
                contentPadding = itemContentPadding,
                modifier = highlightModifier,
                titleContent = {
                    ItemTitle(
                        project.name,
                        titleTextColor = if (project.deleted) CrystalPalette.General.secondaryText.current else Color.Unspecified
                    )
                }, iconsContent = { _, contextMenuExpandedState ->
                    if (project.deleted) {
                        // Deleted projects get the reduced menu, which shares the hover source,
                        // and their title is drawn in the secondary text colour.
                        ProjectMenuDeleted(
                            projectsViewModel,
                            project,
                            hideInteractionSource,
                        )
                    } else {
                        ProjectMenu(
                            projectsViewModel,
                            project,
                            contextMenuExpandedState,
                        )
                    }
                }, description = {
                    ProjectDescription(project, description, false)
                }, showTooltipForDeleted = showTooltipForDeleted,
                size = ItemSize.M
            )
        }
    }

    ListWithCollapsibleSections(
        projectsList,
        lazyListState,
        scrollableColumnPadding
    )

    // The dialog receives markHidden so the missing project can be hidden from the list.
    // Dismissing the dialog clears its state.
    NonExistentProjectDialog(nonExistentProjectDialogState, projectsViewModel::markHidden) {
        nonExistentProjectDialogState = null
    }

    // Computed only on first composition. indexOfFirst gives -1 when the id is not in the list,
    // and -1 is also used when no project was requested.
    var indexOfProjectToLocate by remember {
        mutableStateOf(
            locateProject?.let {
                projectsList.indexOfFirst { it.key == locateProject.id }
            } ?: -1
        )
    }

    // Scroll to the requested project once, then reset the request
    LaunchedEffect(indexOfProjectToLocate) {
        // For example, a requested id matching the third item gives index 2. The effect scrolls to
        // item 2 and then sets the index to -1. That change restarts the effect, which now does
        // nothing, so the scroll happens only once.
        if (indexOfProjectToLocate > -1) {
            lazyListState.animateScrollToItem(indexOfProjectToLocate)
            indexOfProjectToLocate = -1
        }
    }
}
