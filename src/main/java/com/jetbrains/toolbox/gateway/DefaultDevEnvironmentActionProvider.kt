/*
 * Supplies the two built-in actions for a dev environment: opening its settings and collecting its
 * logs. Both actions start their work in the environment's coroutine scope rather than blocking
 * the caller. The settings action sends an OpenSettings event for the environment to the global UI
 * state. The log action runs the remote log collector on the IO dispatcher.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.UIDevEnvironmentId
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.wrapper.simpleAction
import com.jetbrains.toolbox.i18n.trl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DefaultDevEnvironmentActionProvider(
  private val remoteLogCollector: RemoteDevLogArchiveCollector,
  private val uiState: UIGlobalState
) : DevEnvironmentActionProvider {

  override fun getActions(
    id: DevEnvironmentId,
    agentState: StateFlow<AgentState>,
    environmentScope: CoroutineScope
  ): StateFlow<List<ActionDescription>> {
    // The settings action declares its own `id`, which would shadow the parameter inside it
    val environmentId = id
    return SingleStateFlow(
      listOf(
          object : RunnableActionDescription, BuiltinActionDescription {
            override val id = BuiltinActionId.OPEN_SETTINGS
            override val label = trl("Settings")
            // Settings stays out of the environment view, and the private setter keeps other code
            // from turning it on.
            override var isSuitableForEnvironmentView = false
              private set
            // This is evaluated once, when the object is built, so enablement reflects the agent
            // state at the time getActions ran; only Connected or Error enable it.
            override val isEnabled = agentState.value == StandardAgentState.Connected || agentState.value == StandardAgentState.Error

            override fun run() {
              // openSettings is a suspend function and run is not, so the call is launched in the
              // environment scope instead of being made directly.
              environmentScope.launch { openSettings(this@DefaultDevEnvironmentActionProvider, environmentId) }
            }
          },
          simpleAction(BuiltinActionId.COLLECT_LOGS, trl("Collect logs")) {
            // This lambda declares no id member, so id here is still the method parameter;
            // collection runs on the IO dispatcher, off the calling thread.
            environmentScope.launch(Dispatchers.IO) {
              remoteLogCollector.collectAllLogs(id, null)
            }
          }
      )
    )
  }

  /** Opens the settings screen of the environment. */
  private suspend fun openSettings(provider: DefaultDevEnvironmentActionProvider, id: DevEnvironmentId) =
    provider.uiState.processEvent(UIEvent.OpenSettings(UIDevEnvironmentId(id.providerId.id, id.environmentId)))
}
