/*
 * Ties one thin client's websocket to its environment's problems through a single issue tracker,
 * which all three coroutines started in init share. The first sends the tracker's issues to the
 * client. The second follows the environment's state and feeds the tracker. The third runs the
 * fixes the client asks for. All three run in clientScope, so they stop when the client's scope
 * ends. The tracker finds a connection through matches.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.environmentState
import com.jetbrains.toolbox.i18n.I18nManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * One thin client connected over [ClientRemoteConnectionService][com.intellij.station.comms.common.services.remoteDev.ClientRemoteConnectionService]:
 * forwards the problems of its environment to the client and runs the fixes the client picks.
 * Lives as long as [clientScope].
 */
class ClientConnectionHandlerState(
  val targetEnvironment: ClientToToolboxMessage.ConnectionRequest,
  private val envManager: DevEnvironmentManager,
  private val sshAuthManager: SshAuthenticationManager,
  private val windowManager: WindowManager,
  private val uiGlobalState: UIGlobalState,
  private val contextScope: CoroutineScope,
  val clientScope: CoroutineScope,
  private val client: TypedWebsocketClient<ClientToToolboxMessage, ToolboxToClientMessage>,
  val httpContext: HttpContext,
  i18n: I18nManager,
) {
  /**
   * Built from the request's plugin id and environment id, and compared in matches against the id
   * a caller looks up.
   */
  val devEnvironmentId = DevEnvironmentId(DevEnvironmentProviderId(targetEnvironment.pluginId), targetEnvironment.environmentId)

  /**
   * Declared before init because Kotlin runs initializers in order, and the coroutines launched
   * there use the tracker at once.
   */
  val issueTracker = ClientConnectionIssueTracker(targetEnvironment, i18n, clientScope)

  init {
    clientScope.launch {
      // A null from the issue flow means there is no open problem, and it is sent to the client as
      // ProblemResolved.
      issueTracker.issueFlow.collect { client.send(it ?: ToolboxToClientMessage.ProblemResolved) }
    }
    clientScope.launch {
      // Follows the environment as its provider comes and goes; a missing one is reported with a fix that shows Toolbox.
      envManager.environmentState(devEnvironmentId).collectLatest { env ->
        if (env == null) {
          // The fix is repeatable, so the client can ask to show the window again after the first
          // time.
          issueTracker.reportProblemWithFixes("Environment ${targetEnvironment.environmentId} is not known to Toolbox",
            listOf(ProblemFix("Open Toolbox", windowManager::showWindow, isRepeatable = true)))
        } else {
          issueTracker.clearToolboxIssue()
          // This runs inside collectLatest, which cancels the block when a new environment state
          // arrives. The new state then clears or reports issues again.
          issueTracker.collectPluginIssues(env.issueFlow)
        }
      }
    }
    clientScope.launch {
      // The loop ends when the incoming channel closes. The target is fixed at construction, so a
      // repeated ConnectionRequest is only logged.
      for (message in client.incomingMessages) {
        when (message) {
          is ClientToToolboxMessage.ProblemFixExecute -> issueTracker.invokeFix(message)
          is ClientToToolboxMessage.ConnectionRequest -> Logger.warn { "Repeated connection request $message ignored" }
        }
      }
    }
  }

  /**
   * Both the environment and the target IDE must match. One environment can therefore have several
   * tracked clients, one per IDE.
   */
  fun matches(id: DevEnvironmentId, remoteChannelId: String) = devEnvironmentId == id && targetEnvironment.targetIde == remoteChannelId
}
