/*
 * Launches tools on a remote dev environment and connects the local client to them. Each launch
 * request is deduplicated by channel and project, serialized per channel by a mutex, and published
 * through currentlyOpening while it is in progress. Fleet launches end by passing a join link to
 * fleetProtocolHandler. Other tools first try hostConnectionMethods.connectModern with the status
 * the remote returned, and otherwise connect through a status flow from toolProcessManager and
 * register the connection for the tool.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.BackendLaunchResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.FleetLaunchResult
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolAndProjectInfo
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

/**
 * Holds per-channel locks and pending-request keys that are shared by all launch coroutines
 * started in connectionCoroutineScope.
 */
internal class RemoteToolLaunchManager(
  private val devEnvironmentId: DevEnvironmentId,
  private val devEnvironmentNames: StateFlow<String>,
  private val tunnelConnectors: StateFlow<HostTunnelConnector>,
  private val toolLauncherService: ToolLauncherService,
  private val availableToolProvider: AvailableToolProvider,
  private val toolProcessManager: ToolProcessManager,
  private val fleetProtocolHandler: FleetProtocolHandler,
  private val hostConnectionMethods: HostConnectionMethods,
  private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
  private val connectionCoroutineScope: CoroutineScope,
  private val environmentScope: CoroutineScope,
) : ToolLaunchManager {

  /**
   * One Mutex per channel, created on first use and never removed, so launches into the same
   * channel run one at a time.
   */
  private val mutexes: ConcurrentHashMap<ChannelId, Mutex> = ConcurrentHashMap()
  /**
   * Keys of requests that are pending or in their post-launch delay; a Pair with a null project is
   * a distinct key.
   */
  private val currentlyOpeningChannelIdAndProject: ConcurrentHashMap<Pair<ChannelId, String?>, Unit> = ConcurrentHashMap()

  /**
   * A channel stays in this set while any pending key for it remains, not just the request that
   * added it.
   */
  override val currentlyOpening: MutableStateFlow<Set<ChannelId>> = MutableStateFlow(emptySet())

  override fun launchTool(
    channelId: ChannelId,
    toolId: ApplicationType,
    projectPath: String?,
    launchArguments: List<String>?,
    wait: Boolean,
    runAs: RunAsMode?,
    runInSplitMode: Boolean?
  ): Deferred<Unit> {
    return connectionCoroutineScope.async {
      val requestParams = channelId to projectPath
      // putIfAbsent returns the existing value when the same channel and project are already
      // pending, so a duplicate request ends here without waiting or launching.
      val previous = currentlyOpeningChannelIdAndProject.putIfAbsent(requestParams, Unit)
      if (previous != null) {
        Logger.info("Skipping request to open $projectPath in $channelId in environment $devEnvironmentId because there's already pending request")
        return@async
      }

      val mutex = mutexes.computeIfAbsent(channelId) { Mutex() }

      try {
        currentlyOpening.update { it + channelId }

        // Launches for different projects in one channel queue here; for example, with (c, "a")
        // running, (c, "b") waits on the same mutex.
        mutex.withLock {
          if (toolId == WellKnownApplications.fleet) {
            launchFleet(channelId, projectPath)
          } else {
            launchRemoveDevTool(channelId, projectPath, launchArguments)
          }
        }
        // The mutex has been released, the tool should be opening in the background right now.
        // This prevents automatic retries, if the remote fails to open the project.
        delay(3.seconds)
      } finally {
        // Runs on success, failure and cancellation, so a failed launch does not block later
        // requests for the same key.
        currentlyOpeningChannelIdAndProject.remove(requestParams)
        // Keeps the channel in the set if another project for it is still pending; in the example
        // above, c stays after (c, "a") finishes because (c, "b") remains.
        currentlyOpening.update { set ->
          if (currentlyOpeningChannelIdAndProject.keys.any { it.first == channelId }) set else set - channelId
        }
      }
    }
  }

  override fun launchTool(path: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit> {
    TODO("Not yet implemented")
  }

  private suspend fun launchFleet(channelId: ChannelId, projectPath: String?) {
    // A Failure result or a status that carries an error stops the launch by throwing through
    // error().
    val result: FleetLaunchResult = toolLauncherService.launchFleet(ToolAndProjectInfo(channelId.toRemote(), projectPath))

    val status = when (result) {
      is FleetLaunchResult.Success -> result.status
      is FleetLaunchResult.Failure -> error(result.reason)
    }

    val statusError = status.error
    if (statusError != null) {
      error("Can't start Fleet due to an error: $statusError")
    }

    val possibleFleetLink = status.link
    // Rewrites the web prefix of the returned link into the protocol form before it is passed to
    // fleetProtocolHandler; a null link throws.
    val fleetLink = possibleFleetLink?.replace("https://fleet.jetbrains.com/", "jetbrains://fleet/join")
                    ?: error("Can't connect to Fleet, the connection link is empty")
    Logger.info("Connecting to Fleet using $fleetLink")
    fleetProtocolHandler.handle(URI(fleetLink))
  }

  private suspend fun launchRemoveDevTool(channelId: ChannelId, projectPath: String?, arguments: List<String>?) {
    Logger.info("Launching remote dev: $channelId, project: $projectPath")
    val result: BackendLaunchResultDto =
      toolLauncherService.launchTool(ToolAndProjectInfo(channelId.toRemote(), projectPath, arguments))

    val initialStatus = when (result) {
      is BackendLaunchResultDto.Success -> result.status
      is BackendLaunchResultDto.Failure -> error(result.reason)
    }

    // Null means the status had no join link, and in that case connectModern is skipped.
    val initialStatusAsNewStatus = initialStatus.toToolStatusObject()

    if (initialStatusAsNewStatus == null) {
      Logger.warn { "Initial host IDE status indicated it's not in remote mode, won't attempt new flow" }
    } else {
      val hasConnected = hostConnectionMethods.connectModern(devEnvironmentId, channelId.value, initialStatusAsNewStatus)
      if (hasConnected) {
        //we successfully used an existing connection, no need for the rest of the flow.
        return
      }
    }

    // Only reached when connectModern was skipped or returned false.
    val statusFlow: Flow<List<ToolRemoteDevStatus>> = toolProcessManager.getRemoteDevStatus(channelId.value)

    withContext(environmentScope.coroutineContext) {
      // A status with no join link, which was only logged above, fails the launch at this point.
      val jt = initialStatus.toToolStatusObject()
               ?: error("Remote returned a status without a join link: $initialStatus")

      // Because of type erasure, filterIsInstance checks only the List type at runtime, not its
      // element type, hence the suppression.
      @Suppress("UNCHECKED_CAST") val flow2 =
        statusFlow.filterIsInstance<List<ToolRemoteDevStatus.IntelliJ>>()

      val handle = hostConnectionMethods.connect(devEnvironmentId, devEnvironmentNames, tunnelConnectors, jt, flow2)
      // The connection is associated with the tool only when connect returned a handle.
      handle?.let { toolToConnectionAssociation.registerConnectionForTool(channelId.toRemote(), it) }
      handle
    }
  }

  /**
   * Builds an IntelliJ status from the remote status DTO, or returns null when there is no join
   * link.
   */
  private fun UnattendedHostStatusDto.toToolStatusObject(): ToolRemoteDevStatus.IntelliJ? {
    val joinLink = joinLink ?: return null

    val appVersionString = appVersion

    // Only the first dash splits the version: "IU-233.1-EAP" gives product code "IU" and build
    // "233.1-EAP".
    val separatorIndex = appVersionString.indexOf('-')

    val toolId: ApplicationType?
    val buildNumber: BuildNumber
    if (separatorIndex != -1) {
      // the part before the dash is the product code, the rest is the build number
      val productCode = appVersionString.substring(0, separatorIndex)
      // Looks up the locally known tool whose IntelliJ product code matches; if there is no match,
      // the key is null.
      toolId = availableToolProvider.state.value.tools.entries.firstOrNull { (_, toolWithVersions) ->
        toolWithVersions.tool.intelliJProperties?.productCode?.code == productCode
      }?.key
      buildNumber = BuildNumber(appVersionString.substring(separatorIndex + 1))
    } else {
      // A version with no dash, such as "233.1", is treated entirely as the build number and gets
      // no product lookup.
      toolId = null
      buildNumber = BuildNumber(appVersionString)
    }

    // Controller connection is true if any project reports it, while activity time and background
    // tasks come from the first project only; a null project list gives false, 0 and false, and an
    // unresolved tool becomes WellKnownApplications.unknown.
    return ToolRemoteDevStatus.IntelliJ(
      pid = appPid,
      joinLink = joinLink,
      isControllerConnected = projects?.any { it.controllerConnected } ?: false,
      secondsSinceLastControllerActivity = projects?.firstOrNull()?.secondsSinceLastControllerActivity ?: 0L,
      backgroundTasksRunning = projects?.firstOrNull()?.backgroundTasksRunning ?: false,
      applicationType = toolId ?: WellKnownApplications.unknown,
      buildNumber = buildNumber,
    )
  }
}
