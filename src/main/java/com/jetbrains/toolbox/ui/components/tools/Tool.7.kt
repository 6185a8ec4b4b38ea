package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.components.ToolIcon as ToolIconComponent
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.delay
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge

  @Composable
  fun ProjectToolDescription(
    state: InstalledToolViewState.ToolDescriptionViewState,
    displayConfigurationByEnterpriseStatus: Boolean,
    modifier: Modifier = Modifier
  ) {
    // Project entries are never opening or in use and have no cancel action.
    ToolDescriptionLayout(
      state = state,
      opening = false,
      openingElapsedTime = false,
      displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus,
      toolInUse = false,
      modifier = modifier,
      onCancelProgressRequest = null
    )
  }

  @Composable
  private fun ToolIcon(toolState: InstalledToolViewState, size: Dp, displayConfigurationByEnterpriseStatus: Boolean) {
    val isGatewayConnected = LocalGatewayIntegration.current
    // Enterprise configuration with no content yet takes precedence over the gateway status
    // badges.
    val badge = if (displayConfigurationByEnterpriseStatus
        && toolState.description.mode == InstalledToolViewState.ToolDescriptionViewState.ContentMode.NoContent
    ) {
      Badge.Progress
    } else if (isGatewayConnected) {
      when {
        toolState.toolStatus == ToolStatus.RUNNING -> Badge.Active
        toolState.toolStatus == ToolStatus.ERROR -> Badge.Error
        else -> Badge.None
      }
    } else {
      Badge.None
    }

    var displayDelayedProgress by remember { mutableStateOf(false) }

    // The delayed-progress flag overrides every other badge, including Error and Active, until the
    // mode leaves PendingStatus.
    WithBadge(if (displayDelayedProgress) Badge.Progress else badge) {
      ToolIconComponent(
        icon = toolState.icon,
        size = size,
        available = toolState.isEnabled
      )
    }

    // Show the progress badge only once a pending status has lasted longer than the timeout
    LaunchedEffect(toolState.description.mode) {
      if (toolState.description.mode is InstalledToolViewState.ToolDescriptionViewState.ContentMode.PendingStatus) {
        // Keyed on the mode, so a mode change before the timeout cancels this delay and short
        // pending states never show a badge.
        delay(PendingStatusDisplayTimeout)
        displayDelayedProgress = true
      } else {
        // Any non-pending mode clears the flag at once.
        displayDelayedProgress = false
      }
    }
  }

  @Composable
  private fun ToolDescription(
    state: InstalledToolViewState.ToolDescriptionViewState,
    opening: Boolean,
    displayConfigurationByEnterpriseStatus: Boolean,
    modifier: Modifier = Modifier,
    onCancelProgressRequest: () -> Unit
  ) {
    // Opening is always true here; the caller's opening flag goes to openingElapsedTime.
    ToolDescriptionLayout(
      state = state,
      opening = true,
      openingElapsedTime = opening,
      displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus,
      toolInUse = true,
      modifier = modifier,
      onCancelProgressRequest = onCancelProgressRequest
    )
  }
