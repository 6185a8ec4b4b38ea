/*
 * Adapts remote-development API objects for the gateway. One helper wraps an agent connection's
 * streams so their traffic feeds a statistics flow. Another looks up a host tunnel connector
 * without letting ordinary failures escape. Two more build anonymous action objects.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.api.ui.actions.ActionDelimiter
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.toolbox.rpc.StatsInputStream
import com.jetbrains.toolbox.rpc.StatsOutputStream
import com.jetbrains.toolbox.rpc.TransportStatistics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Creates a new [RemoteToolboxProcess] by wrapping the streams of this [AgentConnection] to track transport statistics
 */
fun AgentConnection.toRemoteToolboxProcess(id: String): RemoteToolboxProcess {
  // Both stream wrappers and the returned process receive this same flow instance.
  val statsFlow = MutableStateFlow(TransportStatistics())
  return RemoteToolboxProcess(
    id,
    StatsInputStream(inputStream, statsFlow),
    StatsOutputStream(outputStream, statsFlow),
    statsFlow
  )
}

internal fun EnvironmentContentsView.getConnector(id: DevEnvironmentId): HostTunnelConnector? {
  // Views that cannot forward ports yield null without reading the connector property.
  if (this !is PortForwardingCapableEnvironmentContentsView) return null
  // Cancellation is rethrown, any other failure is logged and yields no connector
  val result = try {
    // Reading the property may throw, so its outcome is captured in a Result instead of
    // propagating.
    Result.success(hostTunnelConnector)
  } catch (e: CancellationException) {
    throw e
  } catch (t: Throwable) {
    Result.failure(t)
  }
  // A failure is logged with the environment id and turned into null.
  return result.onFailure {
    Logger.warn(it, "Failed to get host tunnel connector from environment: $id")
  }.getOrNull()
}

/**
 * Creates a simple [RunnableActionDescription] with the given ID and label.
 */
@VisibleForTesting
internal fun simpleAction(
  id: BuiltinActionId,
  label: LocalizableString,
  runAction: () -> Unit
): RunnableActionDescription =
  object : RunnableActionDescription, BuiltinActionDescription {
    // The parameters are captured into the anonymous object, which implements both interfaces so
    // it also counts as a builtin action.
    override val id: BuiltinActionId = id
    override val label: LocalizableString = label

    override fun run() {
      runAction()
    }
  }

/**
 * Each call creates a new delimiter whose label is a fixed, non-translated dash.
 */
internal fun actionDelimiter(): ActionDelimiter = object : ActionDelimiter {
  override val label: LocalizableString
    get() = notr("-")
}
