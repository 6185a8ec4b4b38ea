/*
 * Connects a thin client to an IntelliJ host in a remote dev environment, using one of two flows.
 * connectModern runs only for hosts at or above a minimum build and only when an internal setting
 * enables it. It either focuses a client that ClientConnectionTracker already knows, reached
 * through DiscoveryService, or launches a new one through JBClientManager and waits a bounded time
 * for the tracker to see it connect. connect matches an existing handle by the join link
 * fingerprint and focuses it, or builds a ClientOverSshTunnelConnector and returns what its
 * connect gives.
 */
package com.jetbrains.toolbox.gateway.methods

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.ssh.ClientOverSshTunnelConnector
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger
import java.net.URI
import java.net.URLEncoder
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * How long connectModern waits for a newly launched client to show up in the tracker before it
 * logs a warning and returns anyway.
 */
private val AWAIT_TIMEOUT: Duration = 30.toDuration(DurationUnit.SECONDS)

class HostConnectionMethods(
    private val builtInServer: BuiltInServer,
    private val handleManager: JBClientConnectionHandleManager,
    private val clientManager: JBClientManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val statisticsManager: StatisticsManager,
    private val clientConnectionTracker: ClientConnectionTracker,
    private val clientProvider: StationServicesClientProvider,
    private val discoveryService: DiscoveryService,
    private val settingsManager: SettingsManager,
    private val coroutineScope: CoroutineScope
) {

    // Hosts whose build is below this are never handled by connectModern, which then returns
    // false.
    private val minimumSupportedModernVersion = BuildNumber("251.21223")

    // True means the modern flow took the request, even if nothing was launched, focus was not
    // possible or the client never connected; false means neither condition held and nothing was
    // done.
    suspend fun connectModern(
        devEnvironmentId: DevEnvironmentId,
        remoteChannelId: String,
        initialHostStatus: ToolRemoteDevStatus.IntelliJ
    ): Boolean {
        // The comparison is inclusive, so a host reporting exactly 251.21223 qualifies, provided
        // the setting is also on.
        if (initialHostStatus.buildNumber >= minimumSupportedModernVersion &&
            settingsManager.settings.value.internal.useModernClientConnectionFlow
        ) {
             val existingConnection = clientConnectionTracker.tryFindConnection(
                devEnvironmentId,
                remoteChannelId
            )

            // A tracked connection always ends the call here, so a second client is never launched
            // for the same environment and channel, whether or not focusing worked.
            if (existingConnection != null) {
                // The tracker entry alone is not enough to talk to the client; discovery must also
                // know its HTTP context to give an IDE connection.
                val ideConnection = discoveryService.getIdeConnectionOrNull(existingConnection.httpContext)
                if (ideConnection == null) {
                    Logger.warn {
                        "The client for $devEnvironmentId/$remoteChannelId is still considered connected, " +
                                "but didn't announce itself via discovery?! Won't run new one, won't activate existing one."
                    }
                } else if (ideConnection.supports(RequestFocusMetaInfo)) {
                    Logger.info {
                        "Found existing connection for $devEnvironmentId/$remoteChannelId, focusing client"
                    }
                    clientProvider.clientFor(ideConnection).request(
                        RequestFocusMetaInfo,
                        RequestFocusMetaInfo.FocusRequest(true)
                    )
                } else {
                    Logger.warn {
                        "Found existing connection for $devEnvironmentId/$remoteChannelId, but client doesn't support focus " +
                                "endpoint, doing nothing"
                    }
                }


                return true
            }

            // The product code comes from the "p" key of the join link fragment; when it is
            // absent, string interpolation puts the text "null" into the link below.
            val productCode = URI.create(initialHostStatus.joinLink).parseFragment()["p"]
            if (productCode == null) {
                Logger.warn { "Join link for $devEnvironmentId/$remoteChannelId doesn't have a product code specified, " +
                        "this can impact client launch results" }
            }

            // Provider and environment ids are URL-encoded before going into the link path, while
            // the channel id is inserted as it is.
            val encodedPluginId = URLEncoder.encode(devEnvironmentId.providerId.id, "UTF-8")
            val encodedEnvironmentId = URLEncoder.encode(devEnvironmentId.environmentId, "UTF-8")
            val link =
                "stuw://$encodedPluginId/$encodedEnvironmentId/$remoteChannelId#p=$productCode"

            // Hosts whose build number contains SNAPSHOT get no automatic launch; the link is only
            // logged so it can be opened by hand, and the call still counts as handled.
            if (initialHostStatus.buildNumber.value.contains("SNAPSHOT")) {
                Logger.info {
                    "Not launching SNAPSHOT client for $devEnvironmentId/$remoteChannelId. Launch manually with " +
                            "thinClient $link"
                }
                return true
            }

            Logger.info {
                "Starting new client for $devEnvironmentId/$remoteChannelId with link $link"
            }
            clientManager.launch(
                ToolCounterpart.IntelliJToolCounterpart.create(initialHostStatus.buildNumber),
                URI.create(
                    link
                )
            )

            // A null result, as from the timeout, only produces a warning; the method returns true
            // either way.
            withTimeoutOrNull(AWAIT_TIMEOUT) {
                clientConnectionTracker.awaitConnection(
                    devEnvironmentId,
                    remoteChannelId
                )
            } ?: run {
                Logger.warn(
                    "Client for IDE: $remoteChannelId in environment: $devEnvironmentId didn't connect in " +
                            "${AWAIT_TIMEOUT.inWholeSeconds} seconds"
                )
            }

            return true
        }

        return false
    }

    // Returns a focused existing handle, or whatever the new tunnel connector returns, which may
    // be null.
    suspend fun connect(
        devEnvironmentId: DevEnvironmentId,
        devEnvironmentNames: StateFlow<String>,
        tunnelConnectors: StateFlow<HostTunnelConnector>,
        initialHostStatus: ToolRemoteDevStatus.IntelliJ,
        hostStatusFlow: Flow<List<ToolRemoteDevStatus.IntelliJ>>
    ): JBClientConnectionHandle? {
        val uri = URI.create(initialHostStatus.joinLink)
        // The fingerprint is read from the "fp" fragment key and may be null when the join link
        // has none.
        val fingerprint = uri.parseFragment()["fp"]

        handleManager.findConnectionByFingerprint(fingerprint)?.let {
            // Records a usage counter for reusing an existing client, tagged with plugin,
            // environment, product and build.
            statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.existingClientActivation) {
                pluginId = devEnvironmentId.providerId.id
                setEnvironmentId(devEnvironmentId.environmentId)
                product = initialHostStatus.applicationType
                build = initialHostStatus.buildNumber
            }

            it.focusClient()

            return it
        }

        // No handle matched, so a fresh connector receives the name, tunnel and host status flows
        // along with the shared managers and scope.
        val tunnelConnector = ClientOverSshTunnelConnector(
            builtInServer,
            devEnvironmentId,
            devEnvironmentNames,
            initialHostStatus,
            hostStatusFlow,
            tunnelConnectors,
            handleManager,
            visibilityManager,
            statisticsManager,
            coroutineScope,
        )

        return tunnelConnector.connect()
    }
}
