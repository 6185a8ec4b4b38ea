/*
 * Shows each filtered available tool as an AvailableTool row, and connects each row's reveal and
 * install callbacks to the view model. It also handles a highlight request aimed at the available
 * tools list by moving its enabled flag into landOnAvailableTools.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import org.jetbrains.crystal.animations.HighlightedElement
import org.jetbrains.crystal.traversal.traversalTarget

@Composable
internal fun AnimatedVisibilityScope.ToolsListFadeInOut(
  filteredAvailableTools: List<AvailableToolViewState>,
  highlightedElement: HighlightedElement,
  toolsListViewModel: ToolsListViewModel,
  onToolInstalling: () -> Unit,
  togglingState: MutableState<Boolean>,
  landOnAvailableTools: MutableState<Boolean>,
) {
  withSubcomposition(filteredAvailableTools) {
    val licenseUIEnabled by toolsListViewModel.licenseUIEnabled.collectAsState()
    // Each row is wrapped in key(toolId), so its remembered callbacks and state follow the tool
    // when the filtered list reorders or drops entries.
    filteredAvailableTools.forEach { toolState ->
      key(toolState.toolId) {
        // Reading togglingState here makes every row recompose with the new parentToggling when
        // the shared flag changes.
        val toggling by togglingState
        // The callbacks are remembered per view model and tool state, so rows get the same lambda
        // instances until those inputs change.
        AvailableTool(
          availableTool = toolState,
          parentToggling = toggling,
          licenseUIEnabled = licenseUIEnabled,
          modifier = Modifier.traversalTarget(),
          onRevealed = remember(toolsListViewModel, toolState) {
            { toolsListViewModel.revealed(toolState.toolId) }
          },
          install = remember(toolsListViewModel, toolState, onToolInstalling) {
            { (isUnmanaged) ->
              toolsListViewModel.install(
                toolId = toolState.toolId,
                toolName = toolState.name,
                stableVersion = toolState.stableVersionName,
                stableBuild = toolState.latestBuildNumber,
                isUnmanaged = isUnmanaged
              )
              onToolInstalling()
            }
          }
        )
      }
    }
  }

  LaunchedEffect(highlightedElement) {
    if (highlightedElement.id == AvailableToolsList) {
      // The flag is copied before it is cleared, so the request reaches landOnAvailableTools and
      // is then reset; highlights with other ids are left alone.
      landOnAvailableTools.value = highlightedElement.enabled
      highlightedElement.enabled = false
    }
  }
}
