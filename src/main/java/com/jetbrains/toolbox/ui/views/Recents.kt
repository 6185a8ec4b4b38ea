package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material.Text
import org.jetbrains.crystal.layout.ColumnHeader
import com.jetbrains.toolbox.i18n.gettext.I18n
import androidx.compose.foundation.background
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.gateway.UnknownBackgroundColors
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.layout.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.components.projects.HighlightedProject
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialog
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialogState
import com.jetbrains.toolbox.ui.components.projects.Project
import com.jetbrains.toolbox.ui.components.projects.delimited
import com.jetbrains.toolbox.ui.components.projects.openWithMenuItems
import com.jetbrains.toolbox.ui.components.tools.ProjectToolDescription
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.defaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette

private const val ID_ACTIVE = "Recents/Active"

private const val ID_CLOSED = "Recents/Closed"

@Composable
fun Recents(
    isWide: Boolean,
    viewModel: RecentsViewModel,
    selfUpdates: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel
) {
    GatewayViewWithMainHeader(
        isWide,
        ViewTitle("Recents".notr()),
        selfUpdates,
        providerSelectorViewModel,
        UnknownBackgroundColors
    ) {
        Island(padding = PaddingValues()) {
            val recentProjects by viewModel.state.collectAsState()

            // Copied to a local val so the null check below can smart-cast; a delegated property
            // cannot be smart-cast.
            val recents = recentProjects

            // Null means there are no projects at all. Empty active and closed lists still go
            // through RecentsList.
            if (!recents.hasProjects) {
                NoProjects()
            } else {
                RecentsList(recents, viewModel)
            }
        }
    }
}

@Composable
private fun NoProjects() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        SecondaryText("No projects created so far")
    }
}

@Composable
fun RecentsList(
    state: RecentProjectsState,
    viewModel: RecentsViewModel,
    scrollableColumnPadding: PaddingValues? = defaultScrollablePadding,
    headersBackgroundColor: Color = Color.Transparent,
    itemContentPaddings: PaddingValues? = DefaultGatewayMiddleItemContentPadding
) {
    val i18n = LocalI18n.current
    val listState = rememberLazyListState()
    // Kept at list level so every item shares one dialog; it is shown while non-null.
    var nonExistentProjectAlertState by remember { mutableStateOf<NonExistentProjectDialogState?>(null) }

    val active = state.active.collapsibleSection(
        storageKey = ID_ACTIVE,
        onExpanded = { listState.animateScrollToItem(0) },
        headerContent = { isExpanded, toggleExpanded ->
            ListItem(
                "Active",
                isHeader = true,
            ) {
                activeSectionItemContent(i18n, headersBackgroundColor, isExpanded, toggleExpanded)
            }
        },
        itemContent = { project ->
            projectListItem(viewModel = viewModel, itemContentPaddings = itemContentPaddings, showMessage = {
                nonExistentProjectAlertState = it
            }, project = project)
        }
    )

    val closed = state.closed.collapsibleSection(
        storageKey = ID_CLOSED,
        onExpanded = { listState.animateScrollToItem(active.size) },
        headerContent = { isExpanded, toggleExpanded ->
            ListItem(
                "Recently Closed",
                isHeader = true,
            ) { _ ->
                closedSectionItemContent(i18n, headersBackgroundColor, isExpanded, toggleExpanded)
            }
        },
        itemContent = { project ->
            projectListItem(viewModel, itemContentPaddings, showMessage = {
                nonExistentProjectAlertState = it
            }, project)
        }
    )

    ListWithCollapsibleSections(
        list = active + closed,
        lazyListState = listState,
        scrollableColumnPadding = scrollableColumnPadding ?: defaultScrollablePadding
    )

    // The callback clears the state to close the dialog. Confirming hides the project through
    // markHidden.
    NonExistentProjectDialog(nonExistentProjectAlertState, viewModel::markHidden) {
        nonExistentProjectAlertState = null
    }

    val activeIsEmpty = state.active.isEmpty()
    // Starts true only when the list first appears with no active projects. This way the scroll
    // below fires when an active project later shows up, not on the first composition when active
    // projects are already there.
    var scrollWhenActiveAppears by remember {
        mutableStateOf(activeIsEmpty)
    }

    // Keyed on emptiness, not on the list itself, so it reruns only when the active section
    // switches between empty and non-empty.
    LaunchedEffect(activeIsEmpty) {
        // scroll to top when the first active project appears
        if (scrollWhenActiveAppears && !activeIsEmpty) {
            listState.animateScrollToItem(0)
        }
        // Remember the current emptiness so the next change from empty to non-empty is detected
        // again. For example, empty → one project scrolls to the top, while two → three does
        // nothing.
        scrollWhenActiveAppears = activeIsEmpty
    }
}

private fun projectListItem(
    viewModel: RecentsViewModel, itemContentPaddings: PaddingValues?,
    showMessage: (NonExistentProjectDialogState) -> Unit,
    project: RecentProjectsState.Project
) = ListItem(
    project.projectId.id,
) { modifier ->
    RecentProject(
        model = viewModel,
        project = project,
        itemContentPaddings = itemContentPaddings,
        onProjectLaunched = {
            if (it is SafeProjectLauncher.Result.PathDoesNotExist) {
                // Only a missing path opens the dialog; other launch results are ignored here.
                showMessage(NonExistentProjectDialogState(it.projectId, it.path))
            }
        },
        modifier)
}

@Composable
private fun RecentProject(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    itemContentPaddings: PaddingValues?,
    onProjectLaunched: (SafeProjectLauncher.Result) -> Unit,
    modifier: Modifier = Modifier
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val scope = rememberCoroutineScope()
    // Remembered with no key, so it holds the environment name as it was at first composition.
    val environmentName by remember { mutableStateOf(project.environmentName?.breakable()) }
    var opening by remember { mutableStateOf(false) }

    // Shared with the hide button in ProjectMenuDeleted, so hovering that button can suppress the
    // item's own tooltip.
    val hideInteractionSource = remember { MutableInteractionSource() }
    // the tooltip is hidden while the hide button is hovered
    val showTooltipForDeleted = !hideInteractionSource.collectIsHoveredAsState().value
    Project(
        project = project,
        onClick = {
            scope.launch {
                // The callback flips `opening`, which drives the launch-method item and the tool
                // description below.
                openRecentProject(model, project, onProjectLaunched) {
                    opening = it
                }
            }
            scope.launch {
                // Launched separately so tracking neither waits for nor is blocked by opening the
                // project.
                RecentProjectStatistics(statisticsManager)()
            }
        },
        onWarningClick = {
            model.markHidden(project.projectId, true)
        },
        contentPadding = itemContentPaddings ?: DefaultGatewayMiddleItemContentPadding,
        modifier = modifier,
        titleContent = {
            ItemTitle(title = project.name, titleTextColor = if (project.deleted) CrystalPalette.General.secondaryText.current else Color.Unspecified)
        },
        iconsContent = { _, expanded ->
            if (project.deleted) {
                // A project whose path is gone gets only the remove button, not the full actions
                // menu.
                ProjectMenuDeleted(model, project, hideInteractionSource)
            } else {
                ProjectMenu(
                    model = model,
                    project = project,
                    contextExpandedState = expanded
                )
            }
        },
        description = {
            val location = if (environmentName == null || environmentName == i18n.tr("Local")) {
                project.location
            } else {
                null
            }
            Context(environmentName, Modifier, location) {
                RecentProjectTooltipContent(project, i18n).Content()
            }
            Spacer(modifier = Modifier.size(1.unit))
            val method = project.launchMethods.firstOrNull()
            if (method != null) {
                HorizontalZebra(
                    spacing = 1.unit
                ) {
                    RecentProjectLaunchMethodTooltip(method).Content()
                }
            }
            val toolDescription = project.toolDescription
            if (toolDescription != null && opening) {
                ProjectToolDescription(
                    state = toolDescription,
                    displayConfigurationByEnterpriseStatus = false
                )
            }
        },
        showTooltipForDeleted = showTooltipForDeleted,
        itemSize = ItemSize.M
    )
}

@Composable
private fun Context(name: String?, modifier: Modifier, path: String?, icon: @Composable () -> Unit) {
    HorizontalZebra(1.unit, modifier) {
        alignedByBaseline {
            icon()
            if (name != null) {
                SecondaryText(name)
            }
            if (path != null) {
                SecondaryText(path)
            }
        }
    }
}

@Composable
private fun ProjectMenuDeleted(model: RecentsViewModel, project: RecentProjectsState.Project, hideInteractionSource: MutableInteractionSource) {
    val i18n = LocalI18n.current
    val tooltipText = i18n.tr("Remove project from the list (the project path does not exist)")

    // TooltipArea is an experimental Compose Foundation API and needs this opt-in.
    @OptIn(ExperimentalFoundationApi::class)
    TooltipArea(
        tooltip = {
            HotkeyTooltip(tooltipText, ProjectHide)
        }
    ) {
        IconButton(
            GenericImageKeys.close,
            imageSize = 2.unit,
            size = 3.unit,
            contentDescription = tooltipText,
            interactionSource = hideInteractionSource,
            onClick = {
                model.markHidden(project.projectId, true)
            }
        )
    }
}

@Composable
private fun ProjectMenu(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    contextExpandedState: MutableState<Boolean>
) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    ItemMenu(
        tooltip = i18n.tr("Project actions"),
        items = delimited(
            if (!project.active) openWithMenuItems(project.projectId, project.launchMethods, model, i18n) else emptyList(),
            project.actions.map { action ->
                when (action) {
                    is RecentProjectsState.Project.Action.Hide -> {
                        MenuItem(
                            text = i18n.tr("Remove from Recents"),
                            onClick = {
                                model.markHidden(project.projectId, true)
                            }
                        )
                    }
                    is RecentProjectsState.Project.Action.OpenInFileManager -> {
                        // Read only for this action, so the composition local is looked up only
                        // for projects that offer it.
                        val osIntegrationManager = LocalOsIntegration.current
                        MenuItem(
                            text = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
                            onClick = {
                                osIntegrationManager.openPath(action.path)
                            }
                        )
                    }
                    is RecentProjectsState.Project.Action.GoToEnvironment -> {
                        MenuItem(
                            text = i18n.tr("Go to '{{environment}}'", "environment" to action.name),
                            onClick = {
                                navigator.navigate(Screen.GatewayEnvironment(action.id, GatewayEnvironmentTab.Projects, HighlightedProject(project.projectId)))
                            }
                        )
                    }
                }
            }
        ),
        contextExpandedState = contextExpandedState
    )
}

// Launches the project with its default method; opening is true while the launch runs.
private suspend fun openRecentProject(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    onProjectLaunched: (SafeProjectLauncher.Result) -> Unit,
    setOpening: (Boolean) -> Unit,
) {
    setOpening(true)
    val result = model.launchProjectWithDefaultMethod(project.projectId)
    setOpening(false)
    result?.let(onProjectLaunched)
}

// The header of the Active section; a click folds or unfolds the section.
@Composable
private fun activeSectionItemContent(i18n: I18n, headersBackgroundColor: Color, isExpanded: Boolean, toggleExpanded: () -> Unit) =
    ColumnHeader(i18n.tr("Active"), Modifier.background(headersBackgroundColor), clickable = true, expanded = isExpanded, onClick = toggleExpanded) {
        Text(i18n.tr("Active"))
    }

// The header of the Recently Closed section; a click folds or unfolds the section.
@Composable
private fun closedSectionItemContent(i18n: I18n, headersBackgroundColor: Color, isExpanded: Boolean, toggleExpanded: () -> Unit) =
    ColumnHeader(i18n.tr("Recently Closed"), Modifier.background(headersBackgroundColor), clickable = true, expanded = isExpanded, onClick = toggleExpanded) {
        Text(i18n.tr("Recently Closed"))
    }
