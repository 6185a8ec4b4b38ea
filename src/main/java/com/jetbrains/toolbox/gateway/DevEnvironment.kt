package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.tools.ToolProcessManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Contract for one remote development environment, exposing its state as flows that observers
 * collect.
 */
interface DevEnvironment {

  object Factory

  /**
   * Identifies the plugin that created the environment.
   */
  val pluginId: String

  val id: DevEnvironmentId

  val name: StateFlow<String>

  val secondaryInformation: String?

  /**
   * The state of the remote-dev-backend that is deployed on the remote environment.
   */
  val state: StateFlow<RemoteEnvironmentState>

  /**
   * Action providers read this, e.g. to enable Settings only when Connected or Error.
   */
  val agentState: StateFlow<AgentState>

  val descriptionState: StateFlow<EnvironmentDescription>

  /**
   * Tool channel states installed in the environment.
   */
  val basicEnvironmentState: StateFlow<DevEnvironmentContentsState>

  /**
   * The list of actions that is presented on top of the environment view.
   */
  val actions: StateFlow<List<ActionDescription>>

  val viewContentConfig: ViewContentConfig?

  /**
   * Can be used to collect diagnostic info for an environment.
   */
  val diagnosticInfoCollector: DiagnosticInfoCollector?

  /**
   * For providing additional protocol specific info to be put into diagnostic information.
   */
  val additionalInformation: Map<LocalizableString, String>?

  val transportStats: StateFlow<TransportStatistics>

  val rawInterfaces: StateFlow<RawInterfaces?>

  val toolProcessManager: ToolProcessManager

  /**
   * Scope for work tied to this environment; cancelling it cancels the coroutines launched in it,
   * such as action handlers.
   */
  val environmentScope: CoroutineScope

  /**
   * Sets the visibility of the environment in question.
   */
  fun setVisibility(statusVisible: Boolean, contentsVisible: Boolean, isBackendConnectionRunning: Boolean)

  /**
   * The list of features supported by this environment depending on its state.
   */
  suspend fun getFeatures(): List<DevEnvironmentFeature>? = emptyList()

  /**
   * Whether the environment in current state supports changing its name.
   */
  val isRenameable: Boolean

  /**
   * Request environment name change.
   */
  fun setName(name: String)

  /**
   * Nullable, so callers must treat null separately from false.
   */
  suspend fun isUpdatedManually(): Boolean?

  /**
   * Explicit issues that came up when using this environment
   */
  val issueFlow: Flow<EnvironmentIssue?>
}
