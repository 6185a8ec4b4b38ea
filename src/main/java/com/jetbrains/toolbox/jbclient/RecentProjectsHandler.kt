/*
 * Serves the recent-projects websocket service: each connected IDE client receives the list of
 * remote recent projects and can ask to open a project, cancel an opening, hide a project or run
 * an action. The list is derived reactively. Remote projects from the project manager and the
 * hidden-project settings feed collectRecentProjects, which builds one state flow per visible
 * project from its environment's per-project statuses and agent state. flatMapLatest switches to
 * the newest combination. Each client then narrows the list to tools of its own product code
 * before it is sent. Open requests are tracked per client in a concurrent map of deferred
 * launches, which cancel requests remove and cancel.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.intellij.station.comms.common.utils.Image
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.image.resolve
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsMetaInfo
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationWebsocketServiceHandler
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Instant
import kotlinx.datetime.isDistantFuture
import kotlinx.datetime.isDistantPast
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * Null and the three inactive states count as closed, so a project whose status is still PREPARING
 * already shows as open.
 */
internal fun ProjectStatus?.isOpened(): Boolean = when (this) {
  ProjectStatus.UNKNOWN, null, ProjectStatus.CLOSED, ProjectStatus.ERROR -> false
  ProjectStatus.PREPARING, ProjectStatus.WORKING, ProjectStatus.READY -> true
}

/**
 * The dark and light variants are resolved and read independently, so an unreadable image leaves
 * only that side null.
 */
private fun IconSet.toModel(): RecentProjectsResponse.ProjectIcon {
  return RecentProjectsResponse.ProjectIcon(
    darkIcon = dark?.resolve()?.toModel(),
    lightIcon = light?.resolve()?.toModel()
  )
}

/**
 * Null when no image data can be read; otherwise ImageData.toModel below does the conversion.
 */
fun ImageResource.toModel(): Image? {
  return readImageData(false)?.toModel()
}

/**
 * The when expression has no else branch, so a platform image type added later must be mapped here
 * before this compiles.
 */
fun ImageData.toModel(): Image {
  return Image(
    type = when (type) {
      ImageType.SVG -> com.intellij.station.comms.common.utils.ImageType.SVG
      ImageType.PNG -> com.intellij.station.comms.common.utils.ImageType.PNG
    },
    bytes = bytes,
  )
}

internal fun createHostStatus(agentState: AgentState?, launchMethod: LaunchMethod?): RecentProjectsResponse.HostStatus {
  // Without a launch method the host is reported unreachable whatever the agent state is.
  if (launchMethod == null) {
    return RecentProjectsResponse.HostStatus(hostReachable = false, reason = "No tool available", provisioningMessage = null)
  }
  // A null or non-standard agent state is treated as Disconnected and reports reason
  // "disconnected".
  val standardState = agentState as? StandardAgentState ?: StandardAgentState.Disconnected
  return when (standardState) {
    // Every agent state reports the host as reachable; only reason and provisioningMessage tell
    // them apart, e.g. Connecting gives reason null and message "connecting...".
    StandardAgentState.NoAgent, StandardAgentState.Disconnected -> {
      RecentProjectsResponse.HostStatus(
        hostReachable = true,
        reason = "disconnected",
        provisioningMessage = null
      )
    }
    StandardAgentState.Connecting -> {
      RecentProjectsResponse.HostStatus(
        hostReachable = true,
        reason = null,
        provisioningMessage = "connecting..."
      )
    }
    StandardAgentState.Connected -> {
      RecentProjectsResponse.HostStatus(hostReachable = true, reason = null, provisioningMessage = null)
    }
    StandardAgentState.Error -> {
      RecentProjectsResponse.HostStatus(
        hostReachable = true,
        reason = "connection refused",
        provisioningMessage = null
      )
    }
  }
}

// Accepts only recent projects whose application type belongs to an installed tool of the given product
private fun allowedInCurrentIDEFilter(
  productCode: IntelliJProductCode,
  availableTools: AvailableTools,
): (RecentProjectWithAppType) -> Boolean {
  // The allowed keys are recomputed on every call of the returned predicate, i.e. once per recent
  // project; a tool without IntelliJ properties never matches.
  return { recent ->
    val allowedApplicationTypes = availableTools.tools
      .filterValues { it.tool.intelliJProperties?.productCode == productCode }
      .map { it.key }
    recent.applicationType in allowedApplicationTypes
  }
}

/**
 * One instance serves all clients: recentProjects is shared by every connection, while each
 * connection keeps its own registry of in-flight launches.
 */
class RecentProjectsHandler(
  private val projectManager: ProjectManager,
  private val devEnvironmentManager: DevEnvironmentManager,
  private val settingsManager: SettingsManager,
  private val availableToolProvider: AvailableToolProvider,
  private val i18n: I18n,
  discovery: DiscoveryService,
  private val coroutineScope: CoroutineScope,
  private val actionsRunner: RecentProjectActionsRunner
) : StationWebsocketServiceHandler<RecentProjectsRequest, RecentProjectsResponse>(discovery) {
  override val metaInfo: ServiceMetaInfo<RecentProjectsRequest, RecentProjectsResponse>
    get() = RecentProjectsMetaInfo

  /**
   * Maps project id to the time it was hidden from recents; it is re-derived on every settings
   * change.
   */
  private val hiddenProjects: StateFlow<Map<String, Instant>> = settingsManager.settings.mapState { projectSettings ->
    projectSettings.getHiddenProjects(ProjectSettings.HiddenFrom.Recents)
  }

  /**
   * Recomputed when the remote project model or the hidden set changes; each run yields a new
   * combined flow and flatMapLatest drops the previous one. WhileSubscribed keeps the upstream
   * active only while some client collects, starting from an empty list.
   */
  private val recentProjects: StateFlow<List<RecentProjectWithAppType>> = combine(
    projectManager.filteredBy { it is RemoteProject }.state,
    hiddenProjects
  ) { model, hiddenIds ->
    collectRecentProjects(model, hiddenIds)
  }.flatMapLatest {
    it
  }.stateIn(coroutineScope, SharingStarted.WhileSubscribed(), emptyList())

  /**
   * Starts two coroutines in clientScope, one dispatching requests and one pushing project lists;
   * when the pushing one completes the client is closed.
   */
  override fun connected(
    clientScope: CoroutineScope,
    client: TypedWebsocketClient<RecentProjectsRequest, RecentProjectsResponse>,
    fromIde: IdeConnection
  ) {
    // Launches in progress for this client, keyed by project; a concurrent map because entries are
    // added by the dispatcher and removed from launch coroutines.
    val clientOpeningProjects = ConcurrentHashMap<ProjectId, Deferred<RecentProjectsResponse.OpenProjectError?>>()
    clientScope.launch {
      // receiveAsFlow consumes the channel, so each request is handled once and in arrival order;
      // launchIn makes collection its own child of clientScope, so the enclosing launch finishes
      // at once.
      client.incomingMessages.receiveAsFlow().onEach {
        when (it) {
          is RecentProjectsRequest.OpenProject -> connectedOpenProject(clientOpeningProjects, this@RecentProjectsHandler,
                                                                       clientScope, client, it.projectId)
          is RecentProjectsRequest.CancelProjectOpening -> connectedCancelProjectOpening(clientOpeningProjects, it.projectId)
          is RecentProjectsRequest.HideProject -> {
            val projectId = it.projectId
            // A HideProject request without an id is ignored.
            if (projectId != null) hideProject(projectId)
          }
          is RecentProjectsRequest.InvokeAction -> actionsRunner.runAction(it)
        }
      }.launchIn(clientScope)
    }
    clientScope.launch {
        // Re-filters when either the recent list or the installed tools change; collectLatest
        // abandons a send that is still in progress once a newer list arrives.
        combineStates(recentProjects, availableToolProvider.state) { recentProjects, availableTools ->
          recentProjects.filter(allowedInCurrentIDEFilter(IntelliJProductCode(fromIde.productCode), availableTools))
        }.collectLatest { recentProjects ->
          client.send(
            RecentProjectsResponse.RecentProjectsChanged.create(recentProjects.map { it.project })
          )
        }
      }.invokeOnCompletion { maybeError ->
        clientScope.launch { client.close() }
        if (maybeError != null) {
          Logger.error(maybeError) { "Client recent projects handler failed" }
        }
      }
  }

  /**
   * Returns null on success or an OpenProjectError describing the failure; the model is read once,
   * so later model changes don't affect this attempt.
   */
  private suspend fun openProjectImpl(projectId: String): RecentProjectsResponse.OpenProjectError? {
    val model = projectManager.state.value
    val project = model.get(ProjectId(projectId))
    if (project == null) {
      val error = "Can't open the project (ID=${projectId}): project is not found"
      Logger.warn { error }
      return RecentProjectsResponse.OpenProjectError(
        projectId,
        errorLocalize = i18n.tr("Failed to open requested project. The project has been deleted or moved."),
        errorLabel = error
      )
    }
    // Only an installed-tool method is accepted here, although the list also shows projects that
    // have only an available tool; such projects end in the "no longer available" error.
    val normalLaunchMethod = model.sortedLaunchMethods(ProjectId(projectId)).firstOrNull { it is RemoteToolLaunchMethod }
    if (normalLaunchMethod == null) {
      val error =
        "Can't open the project (Name='${project.name}' ID=${projectId}): launch method is not found"
      Logger.warn { error }
      return RecentProjectsResponse.OpenProjectError(
        projectId,
        errorLocalize = i18n.tr("Failed to open project \"{{name}}\". The tool associated with this project is no longer available.",
                                "name" to project.name),
        errorLabel = error
      )
    }
    try {
      Logger.info { "Opening the $projectId using $normalLaunchMethod" }
      projectManager.launch(project, normalLaunchMethod)
    } catch (e: EnvironmentError) {
      Logger.error(e) { "Failed to launch project $projectId. ${e.localized.localize(i18n)}" }
      // Joins the localized summary and the optional detail, e.g. "A" and "B" give "A. B".
      val reason = buildString {
        append(e.localized.localize(i18n))
        e.detailed?.let { append(". ${it.localize(i18n)}") }
      }
      return RecentProjectsResponse.OpenProjectError(
        projectId,
        errorLocalize = i18n.tr("Failed to launch remote project \"{{name}}\"\n {{reason}}",
                                "name" to project.name, "reason" to reason),
        errorLabel = "Failed to launch project: ${e.message}",
        actions = listOf(
          RecentProjectActionsRunner.ViewEnvironmentAction.toResponseAction(i18n),
          RecentProjectActionsRunner.CollectLogsAction.toResponseAction(i18n)
        )
      )
    } catch (e: Exception) {
      Logger.error(e) { "Failed to launch project $projectId" }
      return RecentProjectsResponse.OpenProjectError(
        projectId,
        errorLocalize = i18n.tr("Failed to launch remote project \"{{name}}\". See the logs for details.",
                                "name" to project.name),
        errorLabel = "Failed to launch project: ${e.message}",
        actions = listOf(
          RecentProjectActionsRunner.ViewEnvironmentAction.toResponseAction(i18n),
          RecentProjectActionsRunner.CollectLogsAction.toResponseAction(i18n)
        )
      )
    }
    return null
  }

  /**
   * Persists the hide in settings; hiddenProjects picks it up and recentProjects drops the project
   * for every client.
   */
  private fun hideProject(projectId: String) {
    Logger.info { "Client requested hiding of $projectId from recents" }
    settingsManager.updateSettings {
      it.markProjectHidden(projectId, hidden = true, ProjectSettings.HiddenFrom.Recents)
    }
  }

  private fun collectRecentProjects(
    projectModel: ProjectManager.Model,
    hiddenIds: Map<String, Instant>,
  ): Flow<List<RecentProjectWithAppType>> {
    // Indexes every provider's environments by id using current values only; a provider whose
    // environment list is null contributes nothing. Provider changes alone don't rebuild the list,
    // since only the model and the hidden set trigger this call.
    val environments = devEnvironmentManager.providers.value.flatMap { provider ->
      (provider.environments.value ?: emptyList()).map { environment ->
        Environment(
          environmentId = environment.id.toProjectEnvironmentId(),
          environment = environment,
          provider = provider
        )
      }
    }.associateBy { RemoteProject.EnvironmentId(it.environmentId.value) }
    // A hidden project is listed again only once it is modified after its hide time, e.g. hidden
    // at T and modified at T+1; projects that were never hidden always pass. toModel returning
    // null drops projects without a usable tool.
    val projectFlows = projectModel.projects
      .filterIsInstance<RemoteProject>()
      .filter { project -> hiddenIds[project.id.id]?.let { it < project.lastModified } ?: true }
      .mapNotNull { project -> project.toModel(projectModel, environments) }
    // combine() emits nothing for an empty set of flows, so publish the empty list explicitly
    if (projectFlows.isEmpty()) {
      return MutableStateFlow(emptyList())
    } else {
      // Each flow keeps its index, so the emitted list follows the filtered project order.
      return combine(*projectFlows.toTypedArray()) { projects ->
        projects.toList()
      }
    }
  }

  /**
   * Builds a live entry for one project that is recomputed when its environment's statuses or
   * agent state change; returns null when no remote launch method of either kind exists.
   */
  private fun RemoteProject.toModel(
    projectModel: ProjectManager.Model,
    environments: Map<RemoteProject.EnvironmentId, Environment>
  ): StateFlow<RecentProjectWithAppType>? {
    val launchMethods = projectModel.sortedLaunchMethods(id)
    // An installed tool is preferred; a project with only an available one still shows, without connection data.
    val normalLaunchMethod = launchMethods.firstOrNull { it is RemoteToolLaunchMethod }
      ?: launchMethods.firstOrNull { it is RemoteAvailableToolLaunchMethod }
    // Only an installed tool supplies a channel id; without one, connectionData below stays null.
    val (targetChannelId, application) = when (normalLaunchMethod) {
      is RemoteToolLaunchMethod -> {
        normalLaunchMethod.remoteChannelId to normalLaunchMethod.toolId
      }
      is RemoteAvailableToolLaunchMethod -> {
        null to normalLaunchMethod.toolId
      }
      else -> {
        null to null
      }
    }
    if (application == null) {
      return null
    }
    // A project whose environment is not found still appears, with null environment fields, no
    // statuses and a null agent state.
    val environment = environments[environmentId]
    // Each call creates a fresh status flow, shared in the handler scope while subscribed and
    // starting empty, so isOpen is false until the first status map arrives.
    val projectStatuses =
      environment?.environment?.toolProcessManager?.let { manager ->
        channelFlow<Map<ProjectId, ProjectStatus>> {
          manager.getStatusPerProject().collect { send(it) }
        }.stateIn(coroutineScope, SharingStarted.WhileSubscribed(), emptyMap())
      }
        ?: MutableStateFlow(emptyMap<ProjectId, ProjectStatus>())

    return combineStates(
      projectStatuses,
      environment?.environment?.agentState ?: MutableStateFlow(null)) { projectStatuses, state ->
      val launchMethod = normalLaunchMethod
      // lastModified is sent as epoch milliseconds, or null for the distant past or future;
      // connectionData requires both the environment's plugin id and a target channel id.
      RecentProjectWithAppType(
        project = RecentProjectsResponse.RecentProject(
          projectId = id.id,
          projectName = name,
          projectLocation = location,
          environmentLabel = environment?.provider?.name,
          environmentName = environment?.environment?.name?.value,
          null,
          null,
          icon = iconSet.toModel(),
          providerIcon = environment?.provider?.icon?.toModel(),
          lastModified = if (lastModified.isDistantPast || lastModified.isDistantFuture) null else lastModified.toEpochMilliseconds(),
          connectionData = environment?.environment?.pluginId?.let { id ->
            targetChannelId?.value?.let { targetIde ->
              RecentProjectsResponse.ConnectionData(
                targetProviderId = id,
                environmentId = environmentId.value,
                targetIDECode = targetIde
              )
            }
          },
          isOpen = projectStatuses[id].isOpened(),
          hostStatus = createHostStatus(state, launchMethod),
          actions = when (state) {
            // Only Error or Disconnected offer recovery actions; a null state (no environment)
            // gets none, even though createHostStatus reports it as disconnected.
            StandardAgentState.Error, StandardAgentState.Disconnected -> listOf(
              RecentProjectActionsRunner.CollectLogsAction.toResponseAction(i18n),
              RecentProjectsResponse.SEPARATOR_ACTION,
              RecentProjectActionsRunner.ViewEnvironmentAction.toResponseAction(i18n)
            )
            else -> listOf()
          }
        ),
        applicationType = application
      )
    }
  }

  companion object {
    /**
     * The launch runs in the handler's scope rather than the client's, so a client disconnect does
     * not stop it; the client coroutine only reports progress and the result.
     */
    private fun connectedOpenProject(
      clientOpeningProjects: ConcurrentHashMap<ProjectId, Deferred<RecentProjectsResponse.OpenProjectError?>>,
      handler: RecentProjectsHandler,
      clientScope: CoroutineScope,
      client: TypedWebsocketClient<RecentProjectsRequest, RecentProjectsResponse>,
      projectId: String
    ) {
      // A quick exit for repeated requests; the putIfAbsent below is what keeps a single launch
      // per project when requests race.
      if (clientOpeningProjects.containsKey(ProjectId(projectId))) {
        Logger.info { "Project $projectId is already launching" }
        return
      }
      Logger.info { "Client requested opening of $projectId" }
      // async starts eagerly, so the launch can begin before it is registered; a launch that loses
      // the registration is cancelled right after.
      val openProjectDeferred = handler.coroutineScope.async {
        handler.openProjectImpl(projectId)
      }
      val oldProcess = clientOpeningProjects.putIfAbsent(ProjectId(projectId), openProjectDeferred)
      if (oldProcess != null) {
        Logger.info { "Project $projectId is already launching, aborting the second task" }
        openProjectDeferred.cancel()
        return
      }
      clientScope.launch {
        try {
          Logger.info { "Sending project launching notification for remote project $projectId" }
          client.send(
            RecentProjectsResponse.OpenProjectInProgress(
              projectId = projectId
            )
          )
          // If CancelProjectOpening cancelled the deferred, await throws, so neither a success nor
          // a failure message is sent, but the finally block still runs.
          val openProjectError = openProjectDeferred.await()
          if (openProjectError == null) {
            Logger.info { "Sending project launched notification for remote project $projectId" }
            client.send(RecentProjectsResponse.OpenProjectSucceeded(projectId = projectId))
          } else {
            Logger.info { "Sending project launching failed notification for remote project $projectId" }
            client.send(openProjectError)
          }
        } finally {
          // Drop the entry only while it still belongs to this launch
          clientOpeningProjects.compute(ProjectId(projectId)) { _, current ->
            if (current === openProjectDeferred) null else current
          }
        }
      }
    }

    /**
     * Removing the entry before cancelling frees the slot at once, so a new OpenProject for the
     * same id can start; the old launch's finally then leaves the new entry alone because of its
     * identity check.
     */
    private fun connectedCancelProjectOpening(
      clientOpeningProjects: ConcurrentHashMap<ProjectId, Deferred<RecentProjectsResponse.OpenProjectError?>>,
      projectId: String
    ) {
      val oldTask = clientOpeningProjects.remove(ProjectId(projectId))
      if (oldTask == null) {
        Logger.info { "Ignoring request to cancel $projectId launching - no ongoing task" }
      } else {
        Logger.info { "Cancelling the $projectId launching" }
        oldTask.cancel()
      }
    }
  }
}
