/*
 * Keeps one client's link to the gateway: it launches the client process, follows the client's
 * lifecycle through a state machine and closes itself on timeout or termination. Incoming messages
 * go through receive() and become state-machine events. A collector started in init reacts to each
 * new state, and sendMessage broadcasts to every sender that connected() registered. Link updates
 * pass through a replaying flow, and while Connected a relay coroutine forwards them. All
 * coroutines run in one child scope, and cancelling that scope shuts the handle down.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientState
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.clientStateMachine

import java.net.URI

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

import okio.Path

import org.tinylog.kotlin.Logger

/**
 * One instance serves one client id; version decides whether a process is launched automatically,
 * and timeout bounds the silence allowed between pings.
 */
class JBClientConnectionHandleImpl(
  private val id: String,
  private val localAgentUri: URI,
  private var backendConnectionUri: URI,
  val version: ToolCounterpart.IntelliJToolCounterpart,
  private val clientManager: JBClientManager,
  globalCoroutineScope: CoroutineScope,
  private val timeout: Duration,
  private val clock: TimeSource,
  private val processRunner: ProcessRunner,
  private val logPath: Path,
) : JBClientConnectionHandle {
  companion object {
    /**
     * The watchdog rechecks on this period, so an expired timeout is noticed up to one interval
     * late; with a 30s timeout and a last ping at 0s, the check at 30s fails and termination
     * follows.
     */
    private val pingCheckInterval = 5.seconds
    private val toolboxCapabilities = GtwToClientMessage.GatewayCapabilities(true)
  }

  /**
   * The child Job ties this handle to the global scope: cancelling the global scope cancels the
   * handle, but cancelling the handle leaves the global scope running.
   */
  private val coroutineScope = CoroutineScope(globalCoroutineScope.coroutineContext + Job(globalCoroutineScope.coroutineContext.job))

  /**
   * replay = 1 keeps the newest link or reconnect message for late collectors and for first() in
   * connected(); the extra buffer lets the seed tryEmit succeed with no subscriber yet.
   */
  private val connectionStateMessage = MutableSharedFlow<GtwToClientMessage>(replay = 1, extraBufferCapacity = 10).also {
    it.tryEmit(GtwToClientMessage.UpdateLink(backendConnectionUri.toString(), false))
  }
  /**
   * Starting infinitely in the past makes any timeout check fail until a real ping or connection
   * refreshes the mark.
   */
  private val lastPing = MutableStateFlow(clock.markNow() - Duration.INFINITE)
  internal val clientState = clientStateMachine()

  private val clients = mutableListOf<GatewayMessageSender>()

  private val _connectivityIssuesNotifier = MutableSharedFlow<Any>()
  private val connectivityIssuesNotifier = _connectivityIssuesNotifier.asSharedFlow()

  private var clientCapabilities = ClientToGtwMessage.ClientCapabilities(false)

  init {
    // Whether the scope ends by its own cancel or by its parent's, close() runs, so the client is
    // sent GatewayClose either way.
    coroutineScope.coroutineContext.job.invokeOnCompletion {
      close()
    }

    coroutineScope.launch {
      try {
        // collectLatest cancels the work of the previous state, so the Connected watchdog and
        // relay stop as soon as the state moves on.
        clientState.state.collectLatest { state ->
          Logger.info("Client handle $id is now in $state")
          when (state) {
            JBClientState.LaunchPending -> launchVersionedProcess()
            JBClientState.AwaitingConnection,
            JBClientState.AwaitingSelfRestart,
            is JBClientState.LegacyRestart -> Unit
            is JBClientState.Connected -> coroutineScope {
              launch {
                // Terminates the client once no ping arrived within the timeout
                lastPing.collectLatest { lastPingTime ->
                  while (lastPingTime.elapsedNow() < timeout) {
                    delay(pingCheckInterval)
                  }
                  Logger.info("Closing client handle for $id because of a timeout of $timeout")

                  clientState.process(JBClientEvent.Termination(false))
                }
              }
              launch {
                connectionStateMessage.collect { msg ->
                  sendMessage(msg)
                }
              }
            }

            is JBClientState.Terminated -> {
              // Cancelling the scope also cancels this collector, which then sends GatewayClose
              // from the catch block.
              close(state.fromClient)
            }
          }
        }
      } catch (exception: Throwable) {
        sendMessage(GtwToClientMessage.GatewayClose)
        throw exception
      }

      sendMessage(GtwToClientMessage.GatewayClose)
    }
  }

  override val currentJoinLink: URI
    get() = backendConnectionUri

  private fun launchVersionedProcess() {
    // Builds whose version contains SNAPSHOT are never launched; the client must connect through
    // localAgentUri by hand.
    if (version.build.value.contains("SNAPSHOT")) {
      Logger.info("Not launching SNAPSHOT client for. Connect manually link $localAgentUri")
    } else {
      launchProcess()
    }
  }

  override fun receive(message: ClientToGtwMessage) {
    if (message != ClientToGtwMessage.Ping) {
      Logger.info("Received message from client $id: $message")
    }

    when (message) {
      ClientToGtwMessage.ClientAsksLogs -> {
        sendMessage(GtwToClientMessage.GatewayLogs(logPath.toString()))
      }
      ClientToGtwMessage.ClientClosing -> {
        clientState.process(JBClientEvent.Termination(true))
      }
      ClientToGtwMessage.ClientRestart -> {
        clientState.process(JBClientEvent.RequestedRestart(true))
        sendMessage(GtwToClientMessage.RestartReady)
      }
      ClientToGtwMessage.ClientSelfRestart -> {
        clientState.process(JBClientEvent.SelfRestartNotification)
      }
      ClientToGtwMessage.Ping -> {
        lastPing.update { clock.markNow() }
      }
      is ClientToGtwMessage.ProjectOpenFailed -> {
        // Only these three exit codes count as retryable: a retryable failure broadcasts
        // GatewayReconnecting, and any other code closes the handle.
        val isExitCodeRetryable = when (message.exitCode) {
          181,
          178,
          177 -> true
          else -> false
        }

        Logger.info("Client with uid=$id failed to open a project with exit code: ${message.exitCode}, retryable: $isExitCodeRetryable")

        if (isExitCodeRetryable) {
          coroutineScope.launch {
            notifyReconnect()
          }
        } else {
          close()
        }
      }
      is ClientToGtwMessage.ClientCapabilities -> {
        clientCapabilities = message
        Logger.info("Client $id notified of capabilities: $message")

        val state = clientState.state.value

        // A PID is used only while Connected expects one; the event fires even for a non-positive
        // PID, so a later capabilities message is not treated as the PID again.
        if (state is JBClientState.Connected && state.expectingPid) {
          clientState.process(JBClientEvent.ReceivedClientPid)

          if (message.clientPid <= 0L) {
            Logger.warn("Expecting client PID, but none was received")
          } else {
            // Watching the PID routes the process's exit into the ProcessTerminated event.
            val attached = processRunner.onProcessTermination(message.clientPid, ::processTerminationCallback)

            if (!attached) {
              Logger.error("Client sent us a PID, but we couldn't watch it for terminaiton; expect issues!")
            }
          }
        }
      }
    }
  }

  override fun connected(client: GatewayMessageSender) {
    // Refreshing the ping mark first keeps a still-running watchdog from timing out on an old mark
    // while the new sender connects.
    lastPing.update { clock.markNow() }
    client.send(toolboxCapabilities)
    if (clientState.state.value is JBClientState.Connected) {
      // The relay coroutine only forwards later emissions, so a sender joining while Connected
      // gets the replayed latest message directly.
      coroutineScope.launch {
        // hand the latest replayed state message to the newly connected client
        client.send(connectionStateMessage.first())
      }
    }
    clients.add(client)

    clientState.process(JBClientEvent.NewConnection)
  }

  override fun disconnected(client: GatewayMessageSender) {
    clients.remove(client)
  }

  /**
   * GatewayClose is skipped when the client itself announced closing, since it is already going
   * away.
   */
  private fun close(fromClient: Boolean) {
    if (!fromClient) {
      Logger.info("Client handle for $id explicitly closed")
      sendMessage(GtwToClientMessage.GatewayClose)
    }

    coroutineScope.cancel()
  }

  override fun close() {
    close(false)
  }

  override suspend fun updateJoinLink(link: URI, reconnectIfConnected: Boolean) {
    // UpdateLink is always broadcast, even for the same URI, but the state machine hears of it
    // only when the URI changed.
    val changed = link != backendConnectionUri

    backendConnectionUri = link
    connectionStateMessage.emit(GtwToClientMessage.UpdateLink(link.toString(), reconnectIfConnected))

    if (changed) {
      clientState.process(JBClientEvent.JoinLinkUpdated)
    }
  }

  private fun launchProcess() {
    coroutineScope.launch {
      // The termination callback feeds the same event as the PID watcher; among the launch stages
      // only Finished matters, and a failed launch ends the handle.
      clientManager.launch(version, localAgentUri) {
        processTerminationCallback()
      }.second.collect { msg ->
        if (msg is JBClientManager.JBClientLaunchStage.Finished) {
          if (msg.result) {
            clientState.process(JBClientEvent.ProcessLaunched)
          } else {
            clientState.process(JBClientEvent.Termination(false))
          }
        }
      }
    }
  }

  private fun processTerminationCallback() {
    clientState.process(JBClientEvent.ProcessTerminated)
  }

  override suspend fun notifyReconnect() {
    connectionStateMessage.emit(GtwToClientMessage.GatewayReconnecting)
  }

  override suspend fun awaitClose() {
    // Suspends until the state machine reaches Terminated.
    clientState.state.first { it is JBClientState.Terminated }
  }

  override fun focusClient() {
    sendMessage(GtwToClientMessage.RequestWindowFocus)
  }

  private fun sendMessage(msg: GtwToClientMessage) {
    Logger.info("Sending message to client $id: $msg")
    // Broadcasts to every currently registered sender; with none registered the message is only
    // logged.
    clients.forEach { it.send(msg) }
  }

  override fun toString(): String {
    return "ClientConnectionHandleImpl(id=$id)"
  }
}
