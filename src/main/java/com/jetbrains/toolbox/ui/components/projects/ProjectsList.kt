/*
 * Builds the projects screen from a ProjectListViewModel state flow. It filters and ranks
 * filesystem projects, then flattens them into one ListItem list: a fixed Favorites block, a
 * collapsible Local section and, only once devcontainers are collected, a collapsible
 * Devcontainers section. ListWithCollapsibleSections renders that list. Each filesystem row goes
 * through Project, which uses hover and context-menu focus to decide which buttons to show, and
 * through ProjectDescription, which cross-fades the path to an opening label while a launch runs.
 * Launches run as coroutines in the list's scope. A PathDoesNotExist result fills shared dialog
 * state, which NonExistentProjectDialog shows and later clears.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.components.tools.ProjectToolDescription
import com.jetbrains.toolbox.ui.navigation.ProjectAddToFavorites
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.ui.views.MenuItemWithHotkey
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAction
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import kotlin.math.max
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.defaultScrollbarPadding
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

private val openingStateDuration = 45.seconds

/**
 * Starts the launch and returns at once, so callers cannot rely on the launch having finished. The
 * callback runs on the coroutine once the launcher answers.
 */
fun openProjectWithErrorHandling(
  model: ProjectListViewModel,
  fileSystemProjectViewState: FileSystemProjectViewState,
  scope: CoroutineScope,
  onProjectLaunched: (SafeProjectLauncher.Result) -> Unit,
) {
  scope.launch {
    // A null result skips the callback entirely, so neither the dialog nor the caller's
    // onProjectLaunched runs in that case.
    val result = model.launchProjectWithDefaultMethod(fileSystemProjectViewState.projectId)
    result?.let(onProjectLaunched)
  }
}

/**
 * The whole list is rebuilt on every recomposition from the collected state, so favorites,
 * sections and opening flags always reflect the latest flow value.
 */
@Composable
fun ProjectsList(
  projectsViewModel: ProjectListViewModel,
  filter: String = "",
  showNoProjectsBody: Boolean = filter.isEmpty(),
  scrollableColumnPadding: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 1.5.unit),
  useStickyHeaders: Boolean = false,
  headersBackgroundColor: Color = Color.Transparent,
  itemContentPadding: PaddingValues = DefaultGatewayMiddleItemContentPadding,
  onProjectLaunched: () -> Unit = {},
  onSwitchToToolsListRequest: () -> Unit = {},
) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  val projectViewState by projectsViewModel.state.collectAsState()
  val scope = rememberCoroutineScope()
  val lazyListState = rememberLazyListState()
  // A non-empty filter forces every section open, so matches are never hidden inside a collapsed
  // section. Null passes the choice of expanded state on to collapsibleSection.
  val sectionsExpanded: Boolean? = if (filter.isNotEmpty()) true else null
  // Remembered across recompositions. Null means no dialog is requested; a non-null value carries
  // the project id and path for the dialog at the end of this function.
  val nonExistentProjectDialogState: MutableState<NonExistentProjectDialogState?> = remember {
    mutableStateOf(null)
  }

  // The key is the project id, so the lazy list keeps each row's remembered state when rows move.
  // The opening flag is looked up against the currentlyOpening set of the current state.
  fun FileSystemProjectViewState.toListItem() = ListItem(key = projectId.id, content = {
    Project(
      model = projectsViewModel,
      project = this,
      opening = projectViewState.currentlyOpening.contains(projectId),
      onClick = {
        openProjectWithErrorHandling(projectsViewModel, this, scope, onProjectLaunched = {
          if (it is SafeProjectLauncher.Result.PathDoesNotExist) {
            // Only a missing path fills the dialog state. onProjectLaunched still runs afterwards
            // for every non-null result, including this one.
            nonExistentProjectDialogState.value = NonExistentProjectDialogState(it.projectId, it.path)
          }
          onProjectLaunched()
        })
        statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
          action = FusEnums.UIAction.LAUNCH
          generator = FusEnums.UIGenerator.MOUSE
        }
      },
      itemContentPaddings = itemContentPadding,
      modifier = it,
      titleContent = { title -> Text(title) },
    )
  })

  // The name sort runs after ranking, so favorites end up alphabetical whatever their match score.
  // sortedBy is stable, so equal lowercase names keep their ranked order.
  val favoriteProjects = projectViewState.favoriteProjects.filterAndSortByPriority(filter)
    .sortedBy { it.name.lowercase() }
  // Non-favorites keep the match-score order from filterAndSortByPriority, or the state's own
  // order when no filter is set.
  val notFavoriteProjects = projectViewState.fileSystemProjects.filterAndSortByPriority(filter)

  // This check ignores devcontainers. If both project lists are empty, the early return also skips
  // the devcontainer section and the missing-path dialog.
  if (favoriteProjects.isEmpty() && notFavoriteProjects.isEmpty()) {
    NoProjects(showBody = showNoProjectsBody, onSwitchToToolsListRequest)
    return
  }

  val projectsList = mutableListOf<ListItem>()
  if (favoriteProjects.isNotEmpty()) {
    // The favorites header cannot take focus and cannot collapse, unlike the Local and
    // Devcontainers headers.
    projectsList.add(ListItem("favorites", isFocusable = false, isHeader = true, content = {
      ColumnHeader(i18n.tr("Favorites"), modifier = it.background(headersBackgroundColor)) { Text(i18n.tr("Favorites")) }
    }))
    projectsList.addAll(favoriteProjects.map {
      it.toListItem()
    })
  }
  // Captured before the section is appended, so it is the index the Local header will have. For
  // example, with 3 favorites, the header is 0, the favorites are 1 to 3, and Local lands at 4,
  // which the scroll lambda then targets.
  val localHeaderIdx = projectsList.size
  projectsList.addAll(notFavoriteProjects.collapsibleSection(
    "Projects/Local",
    250,
    sectionsExpanded,
    { lazyListState.animateScrollToItem(localHeaderIdx) },
    { expanded, onClick ->
      ListItem("Local", isHeader = true, content = {
        ColumnHeader(i18n.tr("Local"), modifier = it.background(headersBackgroundColor), clickable = true, expanded = expanded, onClick = onClick) { Text(i18n.tr("Local")) }
      })
    },
    { it.toListItem() },
  ))

  // Only the Collected state adds rows. Initial, Failure and IntegrationUnavailable leave the list
  // without a devcontainer section.
  projectViewState.devcontainersState.let {
    when (it) {
      is DevcontainersManager.State.IntegrationUnavailable,
      is DevcontainersManager.State.Failure,
      DevcontainersManager.State.Initial -> Unit

      is DevcontainersManager.State.Collected -> {
        val devcontainers: List<DevcontainerProject> = it.devcontainers
        // Same index capture as the Local section: it is the position the Devcontainers header
        // takes after all earlier items.
        val devcontainersHeaderIdx = projectsList.size
        projectsList.addAll(devcontainers.collapsibleSection(
          "Projects/Devcontainers",
          250,
          sectionsExpanded,
          { lazyListState.animateScrollToItem(devcontainersHeaderIdx) },
          { expanded, onClick ->
            ListItem("Devcontainers", isHeader = true, content = {
              ColumnHeader(i18n.tr("Devcontainers"), modifier = it.background(headersBackgroundColor), clickable = true, expanded = expanded, onClick = onClick) { Text(i18n.tr("Devcontainers")) }
            })
          },
          { project ->
            ListItem(key = project.id, content = {
              DevcontainerProjectItem(project, it, onClick = { scope.launch { project.launch() } }, itemContentPadding) { title -> Text(title) }
            })
          },
        ))
      }
    }
  }

  // Empty padding on the island, because the list applies scrollableColumnPadding itself.
  SectionIsland(padding = PaddingValues()) {
    ListWithCollapsibleSections(
      list = projectsList,
      lazyListState = lazyListState,
      scrollableColumnPadding = scrollableColumnPadding,
      scrollbarPadding = defaultScrollbarPadding,
      useStickyHeaders = useStickyHeaders
    )
  }

  // The dialog stays composed on every pass and is driven only by the shared state. Dismissing it
  // resets the state to null. markHidden is handed over so the dialog can hide the missing
  // project.
  NonExistentProjectDialog(
    state = nonExistentProjectDialogState.value,
    markHidden = projectsViewModel::markHidden,
    dismiss = { nonExistentProjectDialogState.value = null }
  )
}

/**
 * Shows a fixed title. The secondary link to the tools tab appears only when showBody is true, and
 * ProjectsList defaults that to "no filter", so a filtered empty result shows the title alone.
 */
@Composable
fun NoProjects(
  showBody: Boolean,
  onSwitchToToolsListRequest: () -> Unit = {},
) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  NoContent(
    i18n.tr("No projects found"),
    modifier = Modifier.padding(0.unit),
    secondaryMessage = if (!showBody) null else {
      {
        Spacer(Modifier.height(1.unit))
        WithContentColor(
          CrystalPalette.General.secondaryText,
          LocalTextStyle provides MaterialTheme.typography.body2.copy(textAlign = TextAlign.Center)
        ) {
          Text(
            i18n.tr("Open Tools tab"),
            Modifier.clickable { onSwitchToToolsListRequest() }
          )
        }
      }
    }
  )
}

/**
 * Star toggle for one row. It also binds the favorite hotkey when asked, and shows the hotkey in
 * its tooltip in that case.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ProjectFavoriteButton(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  addHotkey: Boolean,
  interactionSource: MutableInteractionSource
) {
  val i18n = LocalI18n.current
  // Keeps a reference to the newest project that the hotkey and click callbacks can read, without
  // rebinding them on every recomposition.
  val currentProject by rememberUpdatedState(project)
  val hint = if (project.favorite) {
    i18n.tr("Remove from favorites")
  } else i18n.tr("Add to favorites")

  // Toggles against the latest project state, so a stale recomposition doesn't flip it twice
  fun handleAddToFavoritesClick() {
    // The id comes from the project captured at composition; the favorite flag comes from the
    // updated state. Clicking a favorited project sends markFavorite(id, false).
    model.markFavorite(project.projectId, !currentProject.favorite)
  }

  // Project passes hasContextMenuFocus here, so the hotkey is active only for the row holding
  // context-menu focus and not for every visible row.
  if (addHotkey) {
    HotkeyEffect(ProjectAddToFavorites, ::handleAddToFavoritesClick)
  }
  TooltipArea(tooltip = {
    if (addHotkey) {
      HotkeyTooltip(hint, ProjectAddToFavorites)
    } else {
      Tooltip(hint)
    }
  }) {
    // The filled icon means the project is already a favorite. The hint text follows the same
    // flag, so the tooltip and accessibility text match the icon.
    IconButton(
      key = if (project.favorite) GenericImageKeys.favorite else GenericImageKeys.favoriteOutlined,
      size = 3.unit,
      imageSize = 2.unit,
      contentDescription = hint,
      interactionSource = interactionSource,
      onClick = ::handleAddToFavoritesClick
    )
  }
}

/**
 * Adapts a FileSystemProjectViewState to the generic Project row. It owns the hover sources that
 * decide which icons and tooltips appear.
 */
@Composable
fun Project(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  opening: Boolean,
  onClick: () -> Unit,
  itemContentPaddings: PaddingValues,
  modifier: Modifier = Modifier,
  showFavoriteButton: Boolean = true,
  titleContent: @Composable (String) -> Unit,
) {
  // The remember call has no key, so the description is computed from the location once per row
  // instance and keeps that value while the row stays composed.
  val description by androidx.compose.runtime.remember { mutableStateOf(project.location.breakable()) }
  val interactionSource = androidx.compose.runtime.remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val favoriteInteractionSource = androidx.compose.runtime.remember { MutableInteractionSource() }
  val hideInteractionSource = androidx.compose.runtime.remember { MutableInteractionSource() }
  // False while the pointer is over the favorite or hide button. Project receives this as
  // showTooltipForDeleted.
  val showTooltipForDeleted = !(favoriteInteractionSource.collectIsHoveredAsState().value ||
    hideInteractionSource.collectIsHoveredAsState().value)

  Project(
    project = project,
    onClick = onClick,
    onWarningClick = { model.markHidden(project.projectId, hidden = true) },
    modifier = modifier,
    contentPadding = itemContentPaddings,
    titleContent = { titleContent(project.name) },
    iconsContent = {hasContextMenuFocus, contextMenuExpandedState ->
      if (showFavoriteButton && (isHovered || hasContextMenuFocus)) {
        ProjectFavoriteButton(model, project, hasContextMenuFocus, favoriteInteractionSource)
      }
      if (project.deleted) {
        ProjectMenuDeleted(model, project, hideInteractionSource)
      } else {
        ProjectMenu(model, project, contextMenuExpandedState)
      }
    },
    showTooltipForDeleted = showTooltipForDeleted,
    description = { ProjectDescription(project, description, opening) },
    interactionSource = interactionSource
  )
}

/**
 * Two texts are stacked in a Box with opposite animated alphas, so the path fades out as the
 * opening label fades in, without a layout shift. Only the first launch method is named, and the
 * tool description appears only while opening.
 */
@Composable
fun ProjectDescription(
  project: ProjectViewState,
  text: String,
  opening: Boolean
) {
  val i18n = LocalI18n.current
  val textAlphaState by animateFloatAsState(targetValue = if (opening) 0f else 1f, animationSpec = defaultTween())
  val openingAlphaState by animateFloatAsState(targetValue = if (opening) 1f else 0f, animationSpec = defaultTween())
  // With an empty launchMethods list, this is null and the method label and its tooltip are left
  // out.
  val launchMethod = project.launchMethods.firstOrNull()
  HorizontalZebra(1.unit) {
    if (launchMethod != null) {
      TooltipArea(launchMethod.name) {
        Text(launchMethod.name)
      }
    }
    Box {
      Text(text, Modifier.alpha(textAlphaState))
      Text(i18n.tr("Opening\u2026"), Modifier.alpha(openingAlphaState))
    }
  }
  // Both a non-null toolDescription and opening are needed; otherwise nothing is drawn below the
  // row.
  project.toolDescription?.let {
    if (opening) {
      ProjectToolDescription(it, false)
    }
  }
}

/**
 * Turns each ProjectAction into a menu item and passes the actions together with the open-with
 * items to delimited. The list order of project.actions sets the menu order.
 */
@Composable
fun ProjectMenu(model: ProjectListViewModel, project: FileSystemProjectViewState, contextExpandedState: MutableState<Boolean>) {
  val i18n = LocalI18n.current
  val openItems = openWithMenuItems(project.projectId, project.launchMethods, model, i18n)
  val actions = project.actions.map {
    when(it) {
      ProjectAction.Hide -> {
        val hideDropdownItemText = i18n.tr("Hide project from Toolbox App")
        MenuItem(
          onClick = {
            model.markHidden(project.projectId, hidden = true)
          },
          accessibleContent = hideDropdownItemText,
          content = {
            MenuItemWithHotkey(hideDropdownItemText, ProjectHide)
          }
        )
      }
      is ProjectAction.OpenInFileManager -> {
        // Read inside the map during composition, so the file manager name in the label and the
        // path-opening call come from the same OS integration.
        val osIntegrationManager = LocalOsIntegration.current
        MenuItem(
          text = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
          onClick = {
            osIntegrationManager.openPath(it.path)
          }
        )
      }
      ProjectAction.CollectLogs -> {
        MenuItem(
          text = i18n.tr("Collect logs"),
          onClick = {
            model.collectLogs(project.projectId)
          }
        )
      }
    }
  }
  val dropdownItems = delimited(actions, openItems)
  ItemMenu(tooltip = i18n.tr("Project actions"), items = dropdownItems, contextExpandedState = contextExpandedState)
}

/**
 * Remove button for projects whose path is gone. The click hides the project through the model,
 * just like the Hide menu action.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ProjectMenuDeleted(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  interactionSource: MutableInteractionSource
) {
  val i18n = LocalI18n.current
  val hint = i18n.tr("Remove project from the list (the project path does not exist)")
  TooltipArea(tooltip = {
    HotkeyTooltip(hint, ProjectHide)
  }) {
    IconButton(
      key = GenericImageKeys.close,
      size = 3.unit,
      imageSize = 2.unit,
      contentDescription = hint,
      interactionSource = interactionSource,
      onClick = { model.markHidden(project.projectId, hidden = true) }
    )
  }
}


/**
 * An empty filter returns the list unchanged. Otherwise, the "*" prefix lets the filter match
 * anywhere in a name or path, ignoring case. Items match if their name or location matches, and
 * sort by the higher of the name degree and the location degree times 0.75, truncated. For
 * example, name 100 against location 200 scores 150. Equal scores keep their input order because
 * the sort is stable.
 */
private fun <T : ProjectViewState> List<T>.filterAndSortByPriority(filter: String): List<T> {
  return if (filter.isEmpty()) {
    this
  } else {
    val matcher = NameUtil.buildMatcher("*$filter", NameUtil.MatchingCaseSensitivity.NONE)
    this.filter { item -> listOf(item.name, item.location).any { text -> matcher.matches(text) } }
      .sortedByDescending { item -> max(matcher.matchingDegree(item.name), 0.75.let { (matcher.matchingDegree(item.location) * it).toInt() }) }
  }
}
