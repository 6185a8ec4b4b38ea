/*
 * Converts remote environment and agent states into a ConnectionStatus, and converts an
 * ActionModel into a menu entry. getConnectionStatus uses the agent state while the environment is
 * reachable. The exception is when the environment asks for priority and the agent state is
 * outside priorityAllowedAgentStates; then, as for an unreachable environment, the environment
 * state decides. asMenuItem returns a separator, a checkable item bound to a state flow, or a
 * plain clickable item.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentStateV2
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.toThemeColor
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.viewmodel.ActionModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.geometry.unit
import org.tinylog.kotlin.Logger

/**
 * Example: a reachable environment whose agent state is NoAgent gives ConnectionStatus.NoAgent
 * when isPriorityShow is false. When isPriorityShow is true, NoAgent is not in
 * priorityAllowedAgentStates, so the environment's own state is shown. An unreachable environment
 * shows its own state whatever the agent state.
 */
internal fun getConnectionStatus(
  envState: RemoteEnvironmentState,
  agentState: AgentState,
): ConnectionStatus {
  return when {
    envState.isReachable && (!envState.isPriorityShow || (agentState in priorityAllowedAgentStates)) -> when (agentState) {
      StandardAgentState.NoAgent -> ConnectionStatus.NoAgent
      StandardAgentState.Disconnected -> ConnectionStatus.Disconnected
      StandardAgentState.Connecting -> ConnectionStatus.Connecting
      StandardAgentState.Connected -> ConnectionStatus.Connected
      StandardAgentState.Error -> ConnectionStatus.Error
    }

    else -> when (envState) {
      is CustomRemoteEnvironmentState -> ConnectionStatus(
        color = envState.color.foregroundColor.toThemeColor(),
        background = envState.color.backgroundColor.toThemeColor(),
        text = notr(envState.label),
        icon = EnvironmentStateIcons.entries.find { it.id == envState.iconId }
                                ?: run {
                                  // Reached when no EnvironmentStateIcons entry has a matching id.
                                  // The status is still built with NoIcon, so an unknown id only
                                  // logs a warning.
                                  Logger.warn("Icon with id: ${envState.iconId} not found")
                                  EnvironmentStateIcons.NoIcon
                                },
        isActive = envState.isReachable && agentState == StandardAgentState.Connected
      )

      is CustomRemoteEnvironmentStateV2 -> ConnectionStatus(
        color = envState.color.foregroundColor.toThemeColor(),
        background = envState.color.backgroundColor.toThemeColor(),
        text = envState.label,
        icon = EnvironmentStateIcons.entries.find { it.id == envState.iconId }
                                ?: run {
                                  // Uses the same icon lookup and fallback as the first custom
                                  // branch, but passes the label as it is instead of through notr.
                                  Logger.warn("Icon with id: ${envState.iconId} not found")
                                  EnvironmentStateIcons.NoIcon
                                },
        isActive = envState.isReachable && agentState == StandardAgentState.Connected
      )

      // Each standard state maps to the ConnectionStatus of the same name. This applies only when
      // the environment is unreachable or its priority overrides the agent state.
      StandardRemoteEnvironmentState.Active -> ConnectionStatus.Active
      StandardRemoteEnvironmentState.Error -> ConnectionStatus.Error
      StandardRemoteEnvironmentState.Unreachable -> ConnectionStatus.Unreachable
      StandardRemoteEnvironmentState.Hibernated -> ConnectionStatus.Hibernated
      StandardRemoteEnvironmentState.Restarting -> ConnectionStatus.Restarting
      StandardRemoteEnvironmentState.Initializing -> ConnectionStatus.Initializing
      StandardRemoteEnvironmentState.Activating -> ConnectionStatus.Activating
      StandardRemoteEnvironmentState.Unhealthy -> ConnectionStatus.Unhealthy
      StandardRemoteEnvironmentState.Hibernating -> ConnectionStatus.Hibernating
      StandardRemoteEnvironmentState.Deleting -> ConnectionStatus.Deleting
      StandardRemoteEnvironmentState.Deleted -> ConnectionStatus.Deleted
      StandardRemoteEnvironmentState.Failed -> ConnectionStatus.Failed
      StandardRemoteEnvironmentState.FailedToStart -> ConnectionStatus.FailedToStart
      StandardRemoteEnvironmentState.Created -> ConnectionStatus.Created
      StandardRemoteEnvironmentState.Inactive -> ConnectionStatus.Inactive
      StandardRemoteEnvironmentState.PreparingTool -> ConnectionStatus.PreparingTool
    }
  }
}

// Agent states that are still shown when the environment state has priority
private val priorityAllowedAgentStates = setOf(
  StandardAgentState.Connecting,
  StandardAgentState.Connected,
  StandardAgentState.Error,
)

/**
 * The onClick argument is used only by the plain item; clicking a toggle item inverts its flow
 * instead.
 */
internal fun ActionModel.asMenuItem(
  i18n: I18n,
  onClick: () -> Unit = { run() },
): MenuItem {
  return when {
    // Checked first, so a delimiter becomes a separator even if it also has a toggle.
    delimiter -> MenuSeparator()

    toggle != null -> {
      // The fallback covers a null on this second read of toggle: it logs an error and supplies a
      // detached flow starting at false, so the item still renders.
      val toggleState = toggle ?: run {
        Logger.error("Toggle action doesn't have a toggle state")
        MutableStateFlow(false)
      }

      // The test tag uses the untranslated text plus "-toggle", while the plain item's tag is the
      // translated text. The content collects the flow, so a click that changes false to true
      // recomposes it and shows the checkmark.
      MenuItem(
        testTag = "$text-toggle",
        accessibleContent = i18n.tr(text),
        onClick = { toggleState.value = !toggleState.value },
        content = {
          val currentToggleState by toggleState.collectAsState()

          Text(i18n.tr(text))
          if (currentToggleState) {
            // Filling the width with end alignment places the checkmark at the far end of the
            // row's available space.
            Box(
              modifier = Modifier.fillMaxWidth(),
              contentAlignment = Alignment.CenterEnd,
            ) {
              Icon(GenericImageKeys.checkmark, modifier = Modifier.size(2.unit), contentDescription = null)
            }
          }
        })
    }

    else -> MenuItem(
      text = i18n.tr(text),
      enabled = enabled,
      readOnly = readOnly,
      unsafe = dangerous,
      testTag = i18n.tr(text),
      onClick = onClick,
    )
  }
}
