/*
 * Turns requests to show the plugin's environments list or a single environment page into UI
 * events sent to the shared global UI state. The list calls block the caller with runBlocking
 * while the event is processed. The environment call first reads the environment's state under a
 * five-minute timeout and can wait for its agent to settle. It emits the show event only if that
 * step succeeds.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.environmentState
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

internal class EnvironmentUiPageManagerImpl internal constructor(
  private val pluginId: String,
  private val uiGlobalState: UIGlobalState,
  private val devEnvironmentManager: DevEnvironmentManager,
  private val scope: CoroutineScope
) : EnvironmentUiPageManager {
  override fun showPluginEnvironmentsPage(expandedNewEnvironmentForm: Boolean): Unit = runBlocking {
    uiGlobalState.processEvent(UIEvent.GatewayShowProvider(pluginId, expandedNewEnvironmentForm))
  }

  fun showPluginEnvironmentsPage(): Unit = runBlocking {
    uiGlobalState.processEvent(UIEvent.GatewayShowProvider(pluginId, false))
  }

  /**
   * Returns false and emits nothing when the state flow ends with no value or five minutes pass.
   * Otherwise it emits the show event and returns true.
   */
  override suspend fun showEnvironmentPage(environmentId: String, waitUntilConnected: Boolean): Boolean {
    val waitRes = withTimeoutOrNull(5.toDuration(DurationUnit.MINUTES)) {
      val environment = devEnvironmentManager.environmentState(
        DevEnvironmentId(
          DevEnvironmentProviderId(pluginId),
          environmentId
        )
      ).firstOrNull() ?: return@withTimeoutOrNull false

      // Wait until the agent reaches a settled state (connected, absent or failed)
      if (waitUntilConnected)
        // The matched state is discarded. If the flow completes before reaching a settled state,
        // firstOrNull gives null and the block still returns true, so the page is still shown.
        environment.agentState.firstOrNull {
          it == StandardAgentState.Connected ||
          it == StandardAgentState.NoAgent ||
          it == StandardAgentState.Error
        }
      true
    } ?: false
    if (!waitRes) return false
    uiGlobalState.processEvent(UIEvent.GatewayShowEnvironment(pluginId, environmentId))
    return true
  }
}
