/*
 * Handles links whose host is spaceless by connecting a JetBrains Client to a remote host through
 * a local websocket bridge. The suspend handle method first makes sure an account is signed in,
 * then reads the link's query, installs the client build named by cb and waits until its channel
 * settles. It then starts a WebsocketBridge to the relay, builds a tcp link to the bridge's local
 * port and asks the handle manager to open a connection. Coroutines launched on the shared scope
 * report downloads and, once the client closes, stop the bridge and the download watcher.
 */
package com.jetbrains.toolbox.educational.remdev

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

class SpacelessUrlHandler(
    private val handleManager: JBClientConnectionHandleManager,
    private val windowManager: WindowManager,
    private val accountProvider: JetBrainsAccountProvider,
    private val urlHandler: UrlHandler,
    private val coroutineScope: CoroutineScope,
    private val toolManager: ToolManager,
    private val toolCounterpartManager: ToolCounterpartManager,
    val notifications: Notifications
) : ProtocolHandler {
    override fun canHandle(uri: URI) = uri.host == "spaceless"

    // Expects the query parameters host, jt, p, fp, cb, jb and relay
    override suspend fun handle(uri: URI) {
        Logger.info("Handling the link '$uri'")

        // Without an active account the link opens the login page and suspends until a LoggedIn
        // event arrives.
        if (accountProvider.activeAccount.value == null) {
            Logger.info("Authorizing the user before connecting to a remote host...")
            val redirectUrl = accountProvider.initiateLogin(false)
            urlHandler.openUrl(redirectUrl)
            try {
                // 300_000 ms is 300 s; on timeout the link is dropped without any user
                // notification.
                withTimeout(300_000L) {
                    accountProvider.authEvent.filterIsInstance<AuthEvent.LoggedIn>().first()
                }
            } catch (e: TimeoutCancellationException) {
                Logger.info("Logging in timeout (300s), aborting connection to a remote host")
                return
            }
        }

        windowManager.showWindow()

        val params = uri.parseQuery()
        // A missing parameter throws IllegalStateException here, before the try block below, so no
        // bridge or notification is involved.
        val host = checkNotNull(params["host"])
        val jt = checkNotNull(params["jt"])
        val p = checkNotNull(params["p"])
        val fp = checkNotNull(params["fp"])
        val cb = checkNotNull(params["cb"])
        val jb = checkNotNull(params["jb"])
        val relayHost = "wss://" + checkNotNull(params["relay"])

        val buildNumber = BuildNumber(cb)
        val version = ToolCounterpart.JBClient(buildNumber)
        // Null when install returns null; the second element's value is the channel identifier
        // used to look up the tool state.
        val channelId = toolCounterpartManager.install(version)?.second?.value

        val channelState = channelId?.let { toolManager.state[ChannelId(it)] }
        if (channelState == null) {
            Logger.warn("No JB Client $cb found, aborting the connection")
            notifications.showErrorMessage(PushMessages.CONNECTION_FAILED)
            return
        }

        // Runs until cancelled after the client closes or the connection fails, showing a download
        // message each time the channel enters Downloading.
        val clientMonitoringTask = coroutineScope.launch {
            channelState.collectLatest { state ->
                if (state is ChannelState.Downloading) {
                    Logger.info("Requested build of the JB Client ($cb) is not available locally, installing...")
                    notifications.showInfoMessage(PushMessages.DOWNLOADING_JB_CLIENT)
                }
            }
        }
        // Suspends until the channel reaches Idle or Terminal; a Terminal state also lets the
        // connection attempt continue.
        channelState.first { it is ChannelState.Idle || it is ChannelState.Terminal }

        val bridge = WebsocketBridge()
        // The bridge relays traffic between the remote host and a local port, which the client
        // link then points at.
        val localPort = bridge.startBridge(relayHost, host)
        val localTcpLink = generateTcpConnectionLink(localPort, jt, p, fp, cb, jb)
        Logger.debug("Local TCP link: $localTcpLink")

        // The same local link serves as both URIs, with a fresh random UUID per connection.
        val info =
            JBClientCreationInfo(UUID.randomUUID().toString(), URI(localTcpLink), URI(localTcpLink), version)

        try {
            val handle = handleManager.createConnectionHandle(info)
            notifications.showInfoMessage(PushMessages.CONNECTING)
            coroutineScope.launch {
                handle.awaitClose()
                Logger.info("Client closed, stopping the bridge running on the port $localPort")
                bridge.terminate()
                clientMonitoringTask.cancel()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Logger.error(t, "Unable to run the client")
            bridge.terminate()
            clientMonitoringTask.cancel()
            notifications.showErrorMessage(PushMessages.CONNECTION_FAILED)
        }
    }

    private fun generateTcpConnectionLink(
        localPort: Int,
        jt: String,
        p: String,
        fp: String,
        cb: String,
        jb: String
    ) = "tcp://127.0.0.1:$localPort#jt=$jt&p=$p&fp=$fp&cb=$cb&jb=$jb&newUi=true"
}
