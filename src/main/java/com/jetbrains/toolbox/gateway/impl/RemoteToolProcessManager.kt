/*
 * Mirrors the tool processes of one remote dev environment as local `ToolProcess` objects by
 * following the state flows of the remote tool process service. Each flow is rebuilt with
 * `flatMapLatest` whenever `rawInterfaces` changes. A null value yields a fixed empty or default
 * state; otherwise the remote flow is collected and its DTOs are mapped to local models.
 * `RemoteToolProcess` wraps one remote process id and shares the manager's dependencies. A
 * top-level extension collects the remote dev statuses of all processes on a channel.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolRemoteDevStatusDto
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.project.fullRemoteProjectId
import com.jetbrains.toolbox.tools.AbstractToolProcessManager
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.toToolStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext
import com.jetbrains.toolbox.tools.ToolProcessManager
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * Provides information about the tool processes running in a remote dev environment,
 * e.g. whether a tool is running or which projects it has opened.
 */
class RemoteToolProcessManager(
  private val environmentId: DevEnvironmentId,
  private val rawInterfaces: StateFlow<RawInterfaces?>,
  private val clientHandleManager: JBClientConnectionHandleManager,
  private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
  private val clientConnectionTracker: ClientConnectionTracker,
  private val coroutineScope: CoroutineScope,
) : AbstractToolProcessManager(coroutineScope) {
  /**
   * `stateIn` with a scope suspends until the first value is available, so this call waits for the
   * first set. When the interfaces become null, the set drops to empty. Each remote id in the set
   * is wrapped by `wrapRemoteProcess`.
   */
  override suspend fun getProcesses(): StateFlow<Set<ToolProcess>> = rawInterfaces.flatMapLatest { interfaces ->
    if (interfaces == null) SingleStateFlow(emptySet<RemoteToolProcess>())
    else interfaces.toolProcessService.getProcesses().stateInRawInterfacesScope(interfaces).mapState { idSet ->
      idSet.map { wrapRemoteProcess(it) }.toSet()
    }
  }.stateIn(coroutineScope)

  override suspend fun launchTool(
    channelId: ChannelId,
    toolId: ApplicationType,
    projectPath: String?,
    launchArguments: List<String>?,
    runAs: RunAsMode?,
    runInSplitMode: Boolean?,
    handleOut: ProcessOutputHandler?,
    handleErr: ProcessOutputHandler?,
    toolParametersOverride: ToolParameters?,
  ): ToolProcess {
    TODO("Not yet implemented")
  }

  override suspend fun awaitClosed() {
    // Suspends until the job of the constructor's scope completes. `coroutineContext.job` throws
    // `IllegalStateException` if that scope's context has no `Job`.
    coroutineScope.coroutineContext.job.join()
  }

  /**
   * Behaves like `getProcesses`, but asks the remote service only for processes on the given
   * channel, after converting the channel id to its remote form.
   */
  override suspend fun getProcessesForChannel(channelId: ChannelId): StateFlow<Set<ToolProcess>> = rawInterfaces.flatMapLatest { interfaces ->
    if (interfaces == null) SingleStateFlow(emptySet<RemoteToolProcess>())
    else interfaces.toolProcessService.getProcessesByChannelId(channelId.toRemote()).stateInRawInterfacesScope(interfaces).mapState { idSet ->
      idSet.map { wrapRemoteProcess(it) }.toSet()
    }
  }.stateIn(coroutineScope)

  /**
   * `RemoteToolProcess` is a data class, so two wrappers built here for the same id compare equal.
   * This lets `toSet()` and state-flow equality checks treat them as the same process.
   */
  internal fun wrapRemoteProcess(id: ToolProcessIdDto) = RemoteToolProcess(id, environmentId, rawInterfaces, clientHandleManager, toolToConnectionAssociation, clientConnectionTracker, coroutineScope)

  companion object {
    // Translates each remote state variant into its local counterpart. Project names sent by the
    // remote side are turned into full remote project ids through this environment's project
    // environment id. Optional channel ids and remote dev statuses stay null when absent.
    private fun ToolProcessStateDto.toProcessState(environmentId: DevEnvironmentId): ToolProcessState = when (this) {
      is ToolProcessStateDto.NoProcessDto -> ToolProcessState.NoProcess
      is ToolProcessStateDto.ProcExistsDto -> ToolProcessState.ProcExists(pid, channelId?.toLocal(), null, remoteDevStatus?.toLocal())
      is ToolProcessStateDto.ToolActiveDto -> ToolProcessState.ToolActive(pid, channelId?.toLocal(), null, projects.map { fullRemoteProjectId(environmentId.toProjectEnvironmentId(), it) }.toSet(), remoteDevStatus?.toLocal())
      is ToolProcessStateDto.ToolErrorDto -> ToolProcessState.ToolError(pid, channelId?.toLocal(), null, projects.map { fullRemoteProjectId(environmentId.toProjectEnvironmentId(), it) }.toSet(), remoteDevStatus?.toLocal())
      is ToolProcessStateDto.ExitingDto -> ToolProcessState.Exiting(pid, forced, channelId?.toLocal())
      is ToolProcessStateDto.TerminatedDto -> ToolProcessState.Terminated
    }

    // Only the IntelliJ variant is mapped. The plain strings for application type and build number
    // are wrapped in `ApplicationType` and `BuildNumber`.
    private fun ToolRemoteDevStatusDto.toLocal() = when (this) {
      is ToolRemoteDevStatusDto.IntelliJRemoteDevStatusDto -> ToolRemoteDevStatus.IntelliJ(
        pid = pid,
        joinLink = joinLink,
        isControllerConnected = isControllerConnected,
        secondsSinceLastControllerActivity = secondsSinceLastControllerActivity,
        backgroundTasksRunning = backgroundTasksRunning,
        applicationType = ApplicationType(applicationType),
        buildNumber = BuildNumber(buildNumber)
      )
    }

    // In `scope + context`, elements on the right replace same-key elements on the left, so the
    // caller's `Job` overrides the connection scope's. Inside `flatMapLatest`, the sharing
    // coroutine is therefore a child of the current inner collection and is cancelled when a new
    // `rawInterfaces` value arrives.
    private suspend fun <T> Flow<T>.stateInRawInterfacesScope(rawInterfaces: RawInterfaces) = stateIn(rawInterfaces.connectionScope + coroutineContext)

    // Wraps one remote process id. All its flows and actions go through whatever `rawInterfaces`
    // value is current at the time of the call.
    internal data class RemoteToolProcess(
      private val id: ToolProcessIdDto,
      private val environmentId: DevEnvironmentId,
      private val rawInterfaces: StateFlow<RawInterfaces?>,
      private val clientHandleManager: JBClientConnectionHandleManager,
      private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
      private val clientConnectionTracker: ClientConnectionTracker,
      private val coroutineScope: CoroutineScope,
    ) : ToolProcess {
      // Reports `UNKNOWN` while there is no connection. Otherwise the status is derived from the
      // full mapped state via `toToolStatus`, so it follows the same remote flow as `getState`.
      override suspend fun getStatus(): StateFlow<ToolStatus> = rawInterfaces.flatMapLatest { interfaces ->
        if (interfaces == null) {
          SingleStateFlow(ToolStatus.UNKNOWN)
        } else {
          interfaces.toolProcessService.getState(id).stateInRawInterfacesScope(interfaces).mapState {
            it.toProcessState(environmentId).toToolStatus()
          }
        }
      }.stateIn(coroutineScope)

      // Reports `NoProcess` while there is no connection, even if the remote process may still be
      // running.
      override suspend fun getState(): StateFlow<ToolProcessState> = rawInterfaces.flatMapLatest { interfaces ->
        if (interfaces == null) {
          SingleStateFlow(ToolProcessState.NoProcess)
        } else {
          interfaces.toolProcessService.getState(id).stateInRawInterfacesScope(interfaces).mapState {
            it.toProcessState(environmentId)
          }
        }
      }.stateIn(coroutineScope)

      // Steps run in order: read the current state, close any matching local client connection,
      // ask the IDE to exit if supported, then request the remote shutdown.
      override suspend fun shutdown(forced: Boolean) {
        // Without a connection there is nothing to call, so the method returns without shutting
        // anything down.
        val rawInterfaces = rawInterfaces.value ?: return
        val toolProcessService = rawInterfaces.toolProcessService

        // Get channel ID to find connection
        val state = toolProcessService.getState(id).first().toProcessState(environmentId)
        val channelId = state.channelIdOrNull
        // Without a channel id, no client connection can be looked up, so only the remote shutdown
        // is requested.
        if (channelId == null) {
          Logger.error("No channel id for remote process found, fallback to remote shutdown")
          toolProcessService.shutdown(id, forced)
          return
        }

        // Try to find and shut down the local client connection
        val handle = toolToConnectionAssociation.getConnectionForTool(channelId.toRemote())
        // The fingerprint is read from the `fp` key of the join link fragment. It is null when
        // there is no associated handle, no join link, or no such key.
        val fingerprint = handle?.currentJoinLink?.parseFragment()?.get("fp")
        // Holds the result of closing the connection that matches the fingerprint, or null when
        // none matched.
        val legacyHandleResult = clientHandleManager.findConnectionByFingerprint(fingerprint)?.let {
          Logger.info("Found client connected to the tool ${channelId.toString()}. Shutting down...")
          it.close()
        }

        // Ask the remote IDE to exit if it supports the exit service
        val handleModern = clientConnectionTracker.tryGetServicesClient(environmentId, channelId)
        // The exit request is sent only when a services client exists and reports support for
        // `IdeExitService`.
        if (handleModern != null && handleModern.supports(IdeExitService)) {
          handleModern.request(IdeExitService, IdeExitRequest(true, true, false))
        }
        // This branch only logs; the remote shutdown below still runs.
        if (legacyHandleResult == null && handleModern == null) {
          Logger.info("No client connected to the tool ${channelId}")
        }
        // The remote shutdown is requested on every path that reaches here, whether or not any
        // client was found.
        toolProcessService.shutdown(id, forced)
      }
    }
  }
}

/**
 * `transformLatest` restarts whenever the channel's process set changes and drops the previous
 * combination. For example, with three processes where one has no remote dev status, `combine`
 * emits a two-element list. It emits only once every process flow has produced a value.
 */
suspend fun ToolProcessManager.getRemoteDevStatus(channelId: String): Flow<List<ToolRemoteDevStatus>> {
  val processesFlow = getProcessesForChannel(ChannelId(channelId))
  return processesFlow.transformLatest { processes ->
    // combine over no flows never emits, so an empty process set yields an empty list directly
    emitAll(processes.map {
      // States without remote dev status map to null, and `filterNotNull` later removes them from
      // the combined list.
      it.getState().map { state ->
        (state as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus
      }
    }.takeIf { it.isNotEmpty() }?.let { flows -> combine(flows) { it.filterNotNull() } } ?: SingleStateFlow(emptyList()))
  }
}
