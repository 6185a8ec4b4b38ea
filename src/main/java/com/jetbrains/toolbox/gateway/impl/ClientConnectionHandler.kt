/*
 * Accepts websocket clients of the client remote connection service and, for each client, waits in
 * that client's scope for its first message. A connection request becomes a
 * ClientConnectionHandlerState built from the handler's shared managers and global scope, plus
 * this client's scope, websocket and HTTP context. That state is then handed to the connection
 * tracker. Any other first message ends the client with a fatal problem followed by a close.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientRemoteConnectionService
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.i18n.I18nManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ClientConnectionHandler(
  private val envManager: DevEnvironmentManager,
  private val connectionTracker: ClientConnectionTracker,
  private val sshAuthManager: SshAuthenticationManager,
  private val windowManager: WindowManager,
  private val uiGlobalState: UIGlobalState,
  private val i18n: I18nManager,
  private val globalScope: CoroutineScope,
) : StationWebsocketRequestHandler<ClientToToolboxMessage, ToolboxToClientMessage>{

  override val metaInfo = ClientRemoteConnectionService

  override fun connected(
    clientScope: CoroutineScope,
    client: TypedWebsocketClient<ClientToToolboxMessage, ToolboxToClientMessage>,
    httpContext: HttpContext
  ) {
    // Launched in the client scope so the suspending receive does not block connected, and this
    // work is cancelled along with that client's scope.
    clientScope.launch {

      // The first message from the client must name the target environment
      client.incomingMessages.receive().let {
        when (it) {
          is ClientToToolboxMessage.ConnectionRequest -> {
            Logger.info("Client requested connection to $it")
            // The state gets both scopes: globalScope as its context scope, and clientScope, which
            // belongs to this one client.
            val connection = ClientConnectionHandlerState(
              targetEnvironment = it,
              envManager = envManager,
              sshAuthManager = sshAuthManager,
              windowManager = windowManager,
              uiGlobalState = uiGlobalState,
              contextScope = globalScope,
              clientScope = clientScope,
              client = client,
              httpContext = httpContext,
              i18n = i18n,
            )
            connectionTracker.trackConnection(connection)
          }
          else -> {
            // The client is sent the reason before being closed, since any first message other
            // than a connection request breaks the protocol.
            client.send(ToolboxToClientMessage.fatalProblem("Protocol violation: no target environment"))
            client.close()
          }
        }
      }

    }
  }
}
