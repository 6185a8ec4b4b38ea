/*
 * Connects a local client to an IDE backend on a remote host by forwarding the backend's port
 * through a host tunnel connector, and keeps that forwarding up to date. Construction starts
 * connectAndMonitor right away. It forwards the initial join link, builds creation info that
 * points at the built-in server, creates a client handle and completes the deferred that connect()
 * waits on. Monitoring then combines the connector flow with the host status flow. It re-forwards
 * when the connector or the link fingerprint changes, and otherwise only rewrites the join link.
 * When the handle closes, the connector job ends, which cancels the monitoring scope and triggers
 * close().
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.extensions.addFragmentParameter
import com.jetbrains.toolbox.common.extensions.addFragmentParameters
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.common.extensions.withPath
import com.jetbrains.toolbox.common.extensions.withQuery
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.ToolCounterpart.IntelliJToolCounterpart
import com.jetbrains.toolbox.jbclient.buildNumberOrNull
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import org.tinylog.kotlin.Logger

/**
 * Each instance produces one client handle. Its dependencies must be ready when it is constructed,
 * and tunnelConnectors must already hold a non-null value, or the connection coroutine throws.
 */
class ClientOverSshTunnelConnector internal constructor(
    private val builtInServer: BuiltInServer,
    internal val devEnvironmentId: DevEnvironmentId,
    private val devEnvironmentNames: StateFlow<String>,
    private val initialStatus: ToolRemoteDevStatus.IntelliJ,
    private val hostStatusFlow: Flow<List<ToolRemoteDevStatus.IntelliJ>>,
    private val tunnelConnectors: StateFlow<HostTunnelConnector?>,
    private val handleManager: JBClientConnectionHandleManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope,
) {

  private val clientHandleDeferred = CompletableDeferred<JBClientConnectionHandle>()

  /**
   * Waits for the handle and then for it to close. The finally block cancels the deferred so later
   * connect() callers do not hang, then cancels this job, which also cancels connectorScope
   * because that scope's Job is its child.
   */
  private val connectorsJob = coroutineScope.launch {
    try {
      clientHandleDeferred.await().awaitClose()
    } finally {
      clientHandleDeferred.cancel()
      cancel()
    }
  }

  /**
   * Tied to connectorsJob, so monitoring stops once the client handle closes.
   */
  private val connectorScope = CoroutineScope(coroutineScope.coroutineContext + Job(connectorsJob))

  /**
   * Registered at construction and released only in close().
   */
  private val visibilityLifetime = visibilityManager.notifyBackendConnection(devEnvironmentId)

  /**
   * Holds at most one forwarded port, because forwardPort closes the previous handle before
   * storing a new one.
   */
  private var currentForwardedConnectionHandle: ForwardedConnectionHandle? = null

  init {
    connectAndMonitor()
  }

  /**
   * Fills the shared fields from the environment id and the initial status. extraBlock runs last,
   * so it can override them.
   */
  private fun <T : VarargEventId<U>, U : FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent> reportStatisticsEvent(
    event: T,
    extraBlock: U.() -> Unit = {}
  ) {
    statisticsManager.logger.logVararg(event) {
      pluginId = devEnvironmentId.providerId.id
      setEnvironmentId(devEnvironmentId.environmentId)
      product = initialStatus.applicationType
      build = initialStatus.buildNumber
      extraBlock()
    }
  }

  suspend fun connect(): JBClientConnectionHandle = clientHandleDeferred.await()

  /**
   * The finally block also runs on failure, on cancellation, or if the flows complete.
   * ideDisconnected is therefore reported even when no handle was ever created.
   */
  private fun connectAndMonitor() = connectorScope.launch {
    try {
      reportStatisticsEvent(Fus.Counters.RemoteDev.ideConnectionRequested)
      val connector = tunnelConnectors.value ?: error("The initial host tunnel connector cannot be null")
      val (initialLink, initialConnection) = connector.handleJoinLink(initialStatus)
      // With a null ideVersion, the client version must come from the build number in the link, or
      // createInfo throws.
      val info = createInfo(initialLink, null)
      val handle = handleManager.createConnectionHandle(info)
      clientHandleDeferred.complete(handle)
      // Passes the remote join link, not the local one, because later statuses are compared
      // against remote links.
      monitor(handle, initialConnection, initialStatus.joinLink)
    } finally {
      reportStatisticsEvent(Fus.Counters.RemoteDev.ideDisconnected)
      close()
    }
  }

  private fun close() {
    currentForwardedConnectionHandle?.close()
    visibilityLifetime.close()
  }

  private suspend fun monitor(
    handle: JBClientConnectionHandle,
    initialConnection: ForwardedConnection,
    initialJoinLink: String
  ) {
    // Ensures the multi-process warning is logged at most once per monitor call.
    var notifiedMultiProcessStatus = false
    /**
     * Previous connection status, might be different from [handle] status if [handle] was not yet applied to the [handleManager]
     */
    var currentJoinLink = initialJoinLink
    /**
     * Forwarded connection handle of [handle]
     *
     * The connection might be different from the handle status if is was not applied to the [handleManager] yet.
     */
    var currentConnection = initialConnection

    /**
     * We reestablish SSH forwarded connection, in two cases:
     *  1. The SSH tunnel is changed
     *  2. The fingerprint of the join link is changed
     */
    var previousConnector: HostTunnelConnector? = tunnelConnectors.value
    // combine runs once both flows have emitted, and again on each later emission. An update is
    // skipped when the connector is null, when there is more than one status or none, or when
    // neither the link nor the connector changed.
    tunnelConnectors.combine(hostStatusFlow) { connector, statuses ->
      val connectorChanged = previousConnector != connector

      if (connector == null) {
        Logger.warn("Cannot continue forwarding IDE port because host tunnel connector is null. Waiting...")
        return@combine
      }

      if (statuses.size > 1) {
        if (!notifiedMultiProcessStatus) {
          Logger.warn("There's multiple processes in a single channel for client handle $handle; this is currently not supported! ${statuses.joinToString()}")
          notifiedMultiProcessStatus = true
        }
        return@combine
      }
      val status = statuses.firstOrNull() ?: return@combine
      val newLink = status.joinLink
      Logger.info("Received status link for handle $handle, link $newLink")
      // A link change with the same connector and fingerprint, such as a new remote port, reaches
      // the else branch. That branch reuses the existing forwarded port.
      if (currentJoinLink == newLink && !connectorChanged) return@combine

      // Two links without an fp parameter both yield null, so they count as unchanged.
      val fingerprintChanged = fingerprint(currentJoinLink) != fingerprint(newLink)
      currentJoinLink = newLink

      // If fingerprint has been changed or SSH tunnel reconnected, we have to recreate the SSH forwarded connection
      val (localLink, forwardedConnection) = if (fingerprintChanged || connectorChanged) {
        // Updated only here, not when the connector was null. If the same connector returns after
        // a null, it is not treated as a change.
        previousConnector = connector
        if (fingerprintChanged) {
          handle.notifyReconnect()
        }
        connector.handleJoinLink(status)
      } else {
        val uri = URI.create(newLink)
        uri.localLinkFromRemote(currentConnection.port) to currentConnection
      }
      handle.updateJoinLink(localLink, false)
      currentConnection = forwardedConnection
    }.collect()
  }

  /**
   * Creates a new [JBClientCreationInfo] instance.
   * The generated Toolbox connection URI is built in the following format:
   *
   * ```
   * gwws://<address>:<port>/gateway/clientLink?uid=<uuid>#<backend link fragment parameters>&tba_build=<build>&gtw_build=<build>
   *```
   */
  private fun createInfo(backendConnectionUri: URI, ideVersion: IntelliJToolCounterpart?): JBClientCreationInfo {
    // A fresh id per call, also carried as the uid query parameter of the local link.
    val newClientId = UUID.randomUUID().toString()
    val gatewayConnectionUri = createLocalToolboxConnectionUri(newClientId, backendConnectionUri)
    // An explicit ideVersion takes precedence over the build number parsed from the link.
    val clientVersion = ideVersion ?: backendConnectionUri.getVersionFromUri() ?: error("Client version is not specified")
    Logger.debug("Starting new client $clientVersion uid=$newClientId backendConnectionUri=$backendConnectionUri localAgentUri=$gatewayConnectionUri")
    return JBClientCreationInfo(newClientId, backendConnectionUri, gatewayConnectionUri, clientVersion)
  }

  private fun URI.getVersionFromUri(): IntelliJToolCounterpart? {
    val buildNumber = buildNumberOrNull ?: return null
    return IntelliJToolCounterpart.create(buildNumber)
  }

  /** Builds the link to the built-in server that carries the fragment parameters of the backend link. */
  private fun createLocalToolboxConnectionUri(uid: String, backendConnectionUri: URI): URI {
    val builtInServerUri = URI.create("gwws://" + builtInServer.address.hostAddress + ":" + builtInServer.port)
    val localAgentUri = builtInServerUri.withPath("/gateway/clientLink").withQuery("uid=$uid")
    // Copies every fragment parameter of the backend link, then appends the two build parameters.
    return localAgentUri
      .addFragmentParameters(backendConnectionUri.parseFragment())
      .addFragmentParameter("tba_build", Build.buildNumber.value)
      .addFragmentParameter("gtw_build", "232.8660.0")
  }


  /**
   * URI.create throws IllegalArgumentException on a malformed status link.
   */
  internal suspend fun HostTunnelConnector.handleJoinLink(status: ToolRemoteDevStatus.IntelliJ): Pair<URI, ForwardedConnection> {
    val joinLink = URI.create(status.joinLink)
    return forwardPort(joinLink)
  }


  /**
   * Runs on the IO dispatcher because both the name lookup and the port forwarding may block.
   */
  private suspend fun HostTunnelConnector.forwardPort(joinLink: URI): Pair<URI, ForwardedConnection> = withContext(Dispatchers.IO) {
    val remotePort = joinLink.port
    val hostAddressParsed = InetAddress.getByName(joinLink.host)

    val remoteAddressToUse = if (hostAddressParsed is Inet4Address) {
      InetAddress.getByName("127.0.0.1")
    } else {
      InetAddress.getByName("::1")
    }

    // URI reports -1 when the link has no port. This check runs only after the host lookup.
    if (remotePort == -1) {
      error("port should be specified in remote host link")
    }

    val localHost = InetAddress.getLoopbackAddress()
    // Throws IllegalStateException if the handle reports no forwarded connection.
    val forwardedConnection = checkNotNull(forwardPort(remoteAddressToUse, remotePort, localHost).getForwardedConnection())
    Logger.info("Forwarding connection for ${devEnvironmentId.environmentId} (remote port $remotePort, local port ${forwardedConnection.port})")
    val localLink = joinLink.localLinkFromRemote(forwardedConnection.port)

    localLink to forwardedConnection
  }

  /**
   * The previous handle is closed before the protocol check. If the check fails, no forwarding
   * remains open.
   */
  internal fun HostTunnelConnector.forwardPort(
    remoteAddress: InetAddress,
    remotePort: Int,
    localHost: InetAddress
  ): ForwardedConnectionHandle {
    currentForwardedConnectionHandle?.close()
    check(isProtocolSupported(HostTunnelConnector.Protocol.TCP)) { "Provided connector ${this::class.java.simpleName} doesn't support TCP protocol" }
    return forwardIdePort(
      HostTunnelConnector.Protocol.TCP,
      remoteAddress,
      remotePort,
      localHost
    ).also { currentForwardedConnectionHandle = it }
  }


  /**
   * Keeps only the fragment of the remote link and drops its path and query. The host becomes
   * loopback, the port becomes localPort and the scheme becomes tcp. The remoteId and type
   * fragment parameters are then added.
   */
  internal fun URI.localLinkFromRemote(localPort: Int): URI {
    val localHost = InetAddress.getLoopbackAddress()
    val devEnvironmentName = devEnvironmentNames.value
    return URI("tcp", null, localHost.hostAddress, localPort, null, null, fragment).addRemoteIdentity(devEnvironmentName).addPluginIdentity(devEnvironmentId.providerId.id)
  }


  /**
   * Returns null when the fragment has no fp parameter.
   */
  internal fun fingerprint(link: String): String? {
    return URI.create(link).parseFragment()["fp"]
  }
}

fun URI.addRemoteIdentity(devEnvironmentName: String): URI {
  // The regex is greedy, so everything up to the last '@' is removed: "a@b@host" becomes "host". A
  // name without '@' is kept unchanged.
  val remoteIdentity = devEnvironmentName.replace("(.*)@".toRegex(), "")
  return addFragmentParameter("remoteId", remoteIdentity)
}

fun URI.addPluginIdentity(pluginId: String): URI {
  // 'spaceport' is reported as 'codecanvas'
  val pluginType = if (pluginId == "spaceport") "codecanvas" else pluginId
  // A type parameter is added only for allowed ids. Otherwise the URI is returned unchanged.
  if (FusFieldDescriptions.isAllowedPluginId(pluginType)) {
    return addFragmentParameter("type", pluginType)
  }
  return this
}
