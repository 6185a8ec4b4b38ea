/*
 * Renders the welcome screen's project area in Compose: a row of three action tiles and a
 * scrollable list of known projects. Each tile click goes to a WelcomeScreenModel method (open,
 * create, clone). ProjectsList reads the projects from WelcomeScreenViewState and renders each one
 * with ProjectItem, passing model::launchProject so a row click sends that project's id back to
 * the model. Each row shows an image icon or a generated avatar, then the name and path, then a
 * menu that reveals the path in the OS file manager. Localized text and OS integration come from
 * composition locals, so both must be provided above these composables.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.projects.ProjectIcon
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel
import com.jetbrains.toolbox.viewmodel.WelcomeScreenViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData

import org.jetbrains.crystal.Island
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.islandCornerRadius

@Composable
fun ProjectActions(model: WelcomeScreenModel, modifier: Modifier = Modifier) {
  val i18n = LocalI18n.current
  // IntrinsicSize.Max sets the row to the tallest tile's height, and each tile's fillMaxHeight
  // then stretches to it. This keeps all three tiles equally tall even when one label wraps.
  HorizontalZebra(spacing = 1.unit, modifier = modifier.height(IntrinsicSize.Max)) {
    ProjectAction(
      icon = {
        OpenIcon(Modifier.size(it))
      },
      text = {
        Text(i18n.tr("Open"))
      },
      onClick = remember(model) {
        // Remembering the bound reference per model hands clickable the same lambda across
        // recompositions until the model instance changes.
        model::openProject
      },
    )
    
    ProjectAction(
      icon = {
        NewProjectIcon(Modifier.size(it))
      },
      text = {
        Text(i18n.tr("New Project"))
      },
      onClick = remember(model) {
        model::createProject
      }
    )
    
    ProjectAction(
      icon = {
        CloneRepositoryIcon(Modifier.size(it))
      },
      text = {
        Text(i18n.tr("Clone Repository"))
      },
      onClick = remember(model) {
        model::cloneFromVcs
      }
    )
  }
}

private val ProjectActionTextStyle = TextStyle(
  fontSize = 13.sp,
  fontWeight = FontWeight.Medium
)

/**
 * Declaring this on RowScope lets it use weight(1f), so every tile gets an equal share of the
 * row's width. The icon slot receives its size (26.dp) as a parameter, and the caller applies it
 * through Modifier.size.
 */
@Composable
private fun RowScope.ProjectAction(
  icon: @Composable (iconSize: Dp) -> Unit,
  text: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  Island(
    modifier = modifier
      .weight(1f)
      .fillMaxHeight(),
    PaddingValues()
  ) {
    // The clickable sits on the inner zebra that fills the island, and its indication is rounded
    // by islandCornerRadius so the press highlight follows the island's corners. Because padding
    // comes after clickable in the chain, the padded margin is clickable too.
    VerticalZebra(
      spacing = 1.5.unit,
      modifier = Modifier
        .clickable(
          interactionSource = remember {
            MutableInteractionSource()
          },
          indication = rememberDefaultIndication(islandCornerRadius),
          onClick = onClick,
          role = Role.Button
        )
        .pointerHoverIcon(PointerIcon.Hand)
        .fillMaxSize()
        .padding(1.5.unit)
    ) {
      icon(26.dp)
      // Providing the style through LocalTextStyle lets the caller's plain Text pick up 13sp
      // medium without taking a style argument.
      CompositionLocalProvider(
        LocalTextStyle provides ProjectActionTextStyle
      ) {
        text()
      }
    }
  }
}

@Composable
fun ProjectsList(
  model: WelcomeScreenModel,
  state: WelcomeScreenViewState,
) {
  Island(modifier = Modifier.fillMaxSize(), PaddingValues()) {
    // The same list state drives both the LazyColumn and the scrollbar adapter, so the scrollbar
    // tracks the list's scroll position.
    val lazyListState = rememberLazyListState()
    VerticalScrollable(
      scrollbarAdapter = rememberScrollbarAdapter(lazyListState),
      modifier = Modifier.fillMaxSize(),
    ) {
      LazyColumn(state = lazyListState) {
        items(state.projects) { project ->
          ProjectItem(
            project = project,
            onLaunchProject = model::launchProject
          )
        }
      }
    }
  }
}

@Composable
internal fun ProjectItem(
  project: FileSystemProject,
  modifier: Modifier = Modifier,
  onLaunchProject: (ProjectId) -> Unit,
) {
  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
    modifier = modifier
      .clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = rememberDefaultIndication(1.unit),
        onClick = remember(onLaunchProject, project) {
          {
            onLaunchProject(project.id)
          }
        },
      )
      .pointerHoverIcon(PointerIcon.Hand)
      .fillMaxWidth()
      .padding(
        start = 2.unit,
        end = 0.5.unit,
        top = 1.5.unit,
        bottom = 1.5.unit,
      )
  ) {
    // The fixed box holds the icon in a constant square, so names line up across rows whatever
    // icon is shown.
    Box(
      modifier = Modifier.size(4.unit),
      contentAlignment = Alignment.Center
    ) {
      // Projects without their own icons get a generated avatar
      val iconSet = project.iconSet
      val iconData = if (iconSet != IconSet.EMPTY) {
        ProjectImageIconData(iconSet)
      } else {
        ProjectAvatarIconData(project.name, project.path.toString())
      }
      // The deleted flag is passed to the icon alongside the chosen icon data.
      ProjectIcon(
        iconData = iconData,
        deleted = project.deleted
      )
    }

    Spacer(modifier = Modifier.width(1.5.unit))

    // weight(1f) gives the text column all the width between the icon and the menu, which keeps
    // the menu at the row's end.
    VerticalZebra(
      spacing = 1.unit,
      modifier = Modifier.weight(1f),
    ) {
      CompositionLocalProvider(
        LocalTextStyle provides ProjectItemNameTextStyle
      ) {
        Text(project.name)
      }
      // The palette colour is read at composition time and copied into the path style, so the path
      // follows the current theme's secondary text colour.
      CompositionLocalProvider(
        LocalTextStyle provides ProjectItemPathTextStyle.copy(
          color = CrystalPalette.General.secondaryText.current
        )
      ) {
        Text(project.path.toString())
      }
    }

    Spacer(modifier = Modifier.width(0.5.unit))
    ProjectMenu(project = project)
  }
}

@Composable
private fun ProjectMenu(project: FileSystemProject) {
  val i18n = LocalI18n.current
  val osIntegration = LocalOsIntegration.current

  // The file manager name is substituted into the translated template, so the label names the
  // platform's own file manager.
  val revealInActionTitle = i18n.tr(
    "Show in {{fileManager}}",
    "fileManager" to osIntegration.fileManagerName
  )

  // Keyed on the OS integration and the project, so the action always opens the path of the row it
  // belongs to.
  val revealInAction = remember(osIntegration, project) {
    {
      osIntegration.openPath(project.path)
    }
  }

  // The menu holds a single reveal entry, and its trailing content lambda is left empty.
  Menu(
    items = listOf(
      MenuItem(
        text = revealInActionTitle,
        onClick = revealInAction
      )
    )
  ) {}
}

/**
 * Names use 13sp bold and paths use 12sp medium, so the name stands out above the path.
 */
private val ProjectItemNameTextStyle = TextStyle(
  fontSize = 13.sp,
  fontWeight = FontWeight.Bold
)

private val ProjectItemPathTextStyle = TextStyle(
  fontSize = 12.sp,
  fontWeight = FontWeight.Medium
)
