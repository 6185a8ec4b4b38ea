/*
 * Resolves incoming protocol URIs to an installed tool and opens projects, checkouts, navigation
 * targets or downloads in it. canHandle accepts a URI whose host is "<channel id>.tool" for a
 * known channel, or is listed among some available tool's activation hosts. handle passes the rate
 * limiter, then dispatches on the first path segment. Project commands first look for a running
 * process with a matching project and a connection that supports the protocol handler service,
 * then fall back to launching a tool from the command line. Tool lookups read the current values
 * of the two state flows on each call, and project and download requests each end with one usage
 * event.
 */
package com.jetbrains.toolbox.tools

import com.intellij.station.comms.common.services.IdeProtocolHandlerRequest
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.common.RateLimiter
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LinkedProject
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.VcsRepository
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.net.URI

@VisibleForTesting
class ToolManagerProtocolHandler(
  private val processLauncher: ProcessLauncher,
  private val tools: StateFlow<Map<ChannelId, ChannelState>>,
  private val availableTools: StateFlow<AvailableTools>,
  private val projectManager: ProjectManager,
  private val rateLimiter: RateLimiter,
  private val fusLogger: FeatureUsageLogger,
  private val toolProcessManager: ToolProcessManager,
  private val stationClientProvider: StationServicesClientProvider,
) : ProtocolHandler {
  /**
   * Marks a host that names a channel directly, e.g. host "abc.tool" yields channel id "abc".
   */
  private val toolSuffix = ".tool"

  override fun canHandle(uri: URI): Boolean {
    // "fleet" links are never handled here
    if (uri.host == "fleet") {
      return false
    }

    // host of the form "<channel id>.tool" naming a known channel
    if (asChannelId(uri.host) != null) {
      return true
    }

    // host listed in the activation hosts of any available tool
    val entries = availableTools.value.tools.entries
    if (entries.isEmpty()) {
      return false
    }

    return entries.any { entry ->
      entry.value.tool.activation?.hosts?.contains(uri.host) == true
    }
  }

  /**
   * Returns an id only when the host ends with the suffix and the stripped id is a key of the
   * current tools map; a null host or an unknown channel gives null.
   */
  private fun asChannelId(host: String?): ChannelId? {
    if (host == null || !host.endsWith(toolSuffix)) {
      return null
    }

    val id = ChannelId(host.removeSuffix(toolSuffix))
    if (!tools.value.containsKey(id)) {
      return null
    }

    return id
  }

  override suspend fun handle(uri: URI) {
    // Requests over the limit are dropped with only a debug log and produce no usage event.
    if (!rateLimiter.ensureRateLimit()) {
      Logger.debug("Suspiciously frequent call of JB protocol usage. Ignoring $uri")
      return
    }

    val path = uri.path
    // For path "/checkout/x", split gives ["", "checkout", "x"], so index 1 is the command; an
    // empty path gives [""] and a null command, which lands in the else branch.
    val command = path.split("/").getOrNull(1)
    when (command) {
      "diogen", "checkout", "navigate" -> handleProject(uri, command!!)
      "download" -> handleMatterhorn(uri)
      else -> {
        // Any other command launches the tool named by the host, passing the whole URI as its
        // single argument.
        val tool = getToolByURL(uri)
        if (tool != null) {
          handleDefault(tool, uri.toString())
        } else {
          Logger.warn("Couldn't find a tool to handle '$uri', and no special handling is available")
        }
      }
    }
  }

  /**
   * Concatenates two matches: file-system projects linked as VCS roots to a repository whose clone
   * URL equals "checkout.repo", then file-system projects whose name equals "project". VCS matches
   * come first, which matters because findProcessOrProject takes element 0. A project matching
   * both ways appears twice.
   */
  private fun filterProjects(query: Map<String, String>): List<FileSystemProject> {
    val remoteUrl = query["checkout.repo"]
    val projectName = query["project"]

    val knownProjects = projectManager.state.value

    // match by VCS remote URL
    val vcsProjects = knownProjects.projects
      .filterIsInstance<VcsRepository>()
      .filter { it.cloneUrl.toString() == remoteUrl }
      .flatMap {
        // Only links of kind IsVcsRoot are followed; the trailing filterIsInstance drops lookups
        // that return null or a non-file-system project.
        knownProjects.linkedProjects[it.id]
          ?.filterIsInstance<LinkedProject.IsVcsRoot>()
          ?.map { link -> knownProjects.get(link.projectId) }
          .orEmpty()
      }
      .filterIsInstance<FileSystemProject>()

    // match by name
    val nameProjects = knownProjects.projects
      .filterIsInstance<FileSystemProject>()
      .filter { it.name == projectName }

    return vcsProjects + nameProjects
  }

  /**
   * attempts to find a project identified by query, and returns the connection of the first running process that has
   * it opened, or else the first matching project
   */
  private suspend fun findProcessOrProject(query: Map<String, String>): Pair<FileSystemProject?, IdeConnection?> {
    // A process qualifies only if its state has projects, one of them is among the matched ids,
    // and its connection supports the protocol handler service.
    val processes = toolProcessManager.getProcesses().value
    val matchingProjects = filterProjects(query)
    val matchingIds = matchingProjects.map { it.id }.toSet()

    val processesWithMatchingProject = processes.filter {
      val state = it.getState().value
      if (state is ToolProcessState.MaybeHasConnection) {
        if (state is ToolProcessState.HasProjects) {
          if (state.projects.any { matchingIds.contains(it) }) {
            if (state.connection?.supports(IdeProtocolHandlerService) == true) {
              return@filter true
            }
          }
        }
      }
      return@filter false
    }

    if (processesWithMatchingProject.isEmpty()) {
      if (matchingIds.isEmpty()) {
        return null to null
      }

      return matchingProjects[0] to null
    }

    // When a process qualified, the project half is null, so handleProject takes the connection
    // path.
    val process = processesWithMatchingProject[0]
    return null to (process.getState().value as? ToolProcessState.MaybeHasConnection)?.connection
  }

  private suspend fun openViaIdeConnection(
    uri: URI,
    query: Map<String, String>,
    connection: IdeConnection,
    command: String,
    exactTool: Pair<ChannelId, ToolInstance>?,
  ): Boolean {
    // A channel mismatch with the requested tool is only logged; the request still goes to the
    // process behind the connection.
    val process = toolProcessManager.findByPid(Pid(connection.pid))

    // state of the process behind the connection
    val state = process?.getState()?.value
    if (exactTool != null) {
      if (state is ToolProcessState.MaybeHasChannelId) {
        val instanceChannelId = state.channelId
        if (instanceChannelId != exactTool.first) {
          Logger.info("Requested channel ID ${exactTool.first} doesn't match the channel ID of running tool ${instanceChannelId ?: "null"}, will use the running tool")
        }
      }
    }

    val client = stationClientProvider.clientFor(connection)
    val projectIds = filterProjects(query).map { it.id }.toSet()
    // First project open in that process that also matches the query, or null when the state has
    // no project list.
    val projectInProcess = (state as? ToolProcessState.HasProjects)
      ?.projects?.firstOrNull { it in projectIds }

    // A checkout of a project already open in the process becomes a focus request whose success
    // flag is the result; otherwise the full URI is forwarded and exit code 0 counts as success.
    if (command == "checkout" && client.supports(RequestFocusMetaInfo) && projectInProcess != null) {
      return client.request(
        RequestFocusMetaInfo,
        RequestFocusMetaInfo.FocusRequest(
          true,
          projectInProcess.id
        )
      ).success
    } else {
      val response = client.request(
        IdeProtocolHandlerService,
        IdeProtocolHandlerRequest(uri.toString())
      )

      response.message?.let {
        Logger.info("URL open for $uri: IDE says $it")
      }

      return response.exitCode == 0
    }
  }

  private fun openViaCommandLine(
    toolToUseBasedOnProject: Pair<ChannelId, ToolInstance>?,
    command: String,
    project: FileSystemProject,
    uri: URI,
  ): Boolean {
    if (toolToUseBasedOnProject == null) {
      Logger.info("No tool found to open $uri (existing project open)")
      return false
    }

    // For checkout the tool receives the local project path instead of the URI; other commands
    // pass the URI unchanged.
    return if (command == "checkout") {
      handleDefault(toolToUseBasedOnProject.second, project.path.toString())
    } else {
      handleDefault(toolToUseBasedOnProject.second, uri.toString())
    }
  }

  private suspend fun tryFindIdeConnection(channelId: ChannelId): IdeConnection? {
    val processes = toolProcessManager.getProcessesForChannel(channelId).value
    // With several processes for the channel, only the first is tried.
    if (processes.size > 1) {
      Logger.info("Found more than one process for channel $channelId, will use the first one")
    }

    val process = processes.firstOrNull() ?: return null

    // A connection lacking the protocol handler service yields null, so the caller falls back to
    // the command line.
    return when (val state = process.getState()?.value) {
      is ToolProcessState.MaybeHasConnection -> state.connection?.takeIf { it.supports(IdeProtocolHandlerService) }
      else -> null
    }
  }

  /**
   * Uses the project's top-ranked launch method; if it opens in an installed tool, that channel is
   * returned, or null when the channel has no tool instance, with no further fallback. With no
   * project, no launch method or another kind of method, the tool is chosen by the host's
   * application type.
   */
  private fun getToolToUse(uri: URI, projectId: ProjectId?): Pair<ChannelId, ToolInstance>? {
    // compute which tool we want to open with
    val launchMethod = projectId?.let { projectManager.state.value.sortedLaunchMethods(it).firstOrNull() }
    if (launchMethod is InstalledToolOpenProject) {
      val t = tools.value[launchMethod.channelId]
      return t?.toToolInstanceOrNull()?.let { Pair(launchMethod.channelId, it) }
    }

    Logger.info("URL open for $uri: launch method not available ($launchMethod)")
    val appType = getAppTypeByURL(uri)
    return getFirstInstalledMatchingTool(appType)
  }

  private suspend fun handleProject(uri: URI, command: String) {
    var action: String? = null
    var protocol: String? = null
    var result = false

    try {
      val query = uri.parseQuery()
      val remoteUrl = query["checkout.repo"] ?: ""
      protocol = getProtocol(remoteUrl)

      val (project, connection) = findProcessOrProject(query)
      val exactTool = getExactToolByURL(uri)
      // A tool named exactly by the host takes precedence over the one derived from the project.
      val toolToUseBasedOnProject = exactTool ?: getToolToUse(uri, project?.id)

      var ideConnection = connection
      // Without a process holding the project, a running instance of the chosen tool is tried
      // instead.
      if (ideConnection == null && toolToUseBasedOnProject != null) {
        ideConnection = tryFindIdeConnection(toolToUseBasedOnProject.first)
      }

      if (ideConnection != null) {
        action = "open"
        result = openViaIdeConnection(uri, query, ideConnection, command, exactTool)
      } else {
        if (project != null) {
          action = "open"
          result = openViaCommandLine(toolToUseBasedOnProject, command, project, uri)
        } else {
          Logger.info("No project or process found for $uri")
          // With neither project nor connection, only checkout launches a tool; other commands end
          // here after logging.
          if (command == "checkout") {
            action = "checkout"
            if (toolToUseBasedOnProject != null) {
              result = handleDefault(toolToUseBasedOnProject.second, uri.toString())
            } else {
              Logger.info("No tool found to check out a project for '$uri'")
            }
          }
        }
      }
    } catch (e: Exception) {
      // Exceptions are caught so the usage event below is still logged; action and protocol stay
      // null when the failure came before they were set.
      Logger.warn(e, "Couldn't handle URI '$uri")
    }

    // Navigation uses its own counter and reports neither protocol nor action.
    if (command == "navigate") {
      fusLogger.logVararg(Fus.Counters.Extension.navigate) {
        host = uri.host
        successful = result
      }
    } else {
      fusLogger.logVararg(Fus.Counters.Extension.project) {
        host = uri.host
        this.protocol = protocol
        this.action = action
        successful = result
      }
    }
  }

  /**
   * Launches only when a tool is found and the "url" parameter passes validation, passing
   * "matterhornProjectOpener" and then the URI as arguments.
   */
  private fun handleMatterhorn(uri: URI) {
    val tool = getToolByURL(uri)
    var protocol: String? = null
    var result = false

    try {
      val query = uri.parseQuery()
      val downloadUrl = query["url"]
      protocol = getProtocol(downloadUrl ?: "")
      if (tool != null && isDownloadUrlValid(downloadUrl)) {
        result = handleDefault(tool, "matterhornProjectOpener", uri.toString())
      }
    } catch (e: Exception) {
      Logger.warn(e, "Couldn't handle '$uri'")
    }

    fusLogger.logVararg(Fus.Counters.Extension.matterhorn) {
      host = uri.host
      this.protocol = protocol
      action = "download"
      successful = result
    }
  }

  /**
   * Launches in the background; true means only that the launch call did not throw, not that the
   * tool handled the argument.
   */
  private fun handleDefault(tool: ToolInstance, vararg parameter: String): Boolean = try {
    processLauncher.launch(
      ToolParameters.of(tool),
      ProcessParameters(parameter.toList(), background = true)
    )
    true
  } catch (e: Exception) {
    Logger.warn(e, "Tool ${tool.channel.displayNameWithVersion(tool.tool)} failed to start with parameters [${parameter.joinToString { "'$it'" }}]")
    false
  }

  /**
   * Validate download URL parameter to allow only our own resources.
   */
  private fun isDownloadUrlValid(downloadUrl: String?): Boolean {
    // Rejects a missing parameter, an unparsable URL, or a host other than the two fixed download
    // hosts.
    if (downloadUrl == null) {
      Logger.warn("Missing query parameter 'url'")
      return false
    }

    val downloadUri = downloadUrl.toUriOrNull()
    if (downloadUri == null) {
      Logger.warn("Couldn't parse download URL $downloadUrl")
      return false
    }

    if (downloadUri.host != "downloads.example" && downloadUri.host != "staging-downloads.example") {
      Logger.warn("Invalid download URL host '${downloadUri.host}'")
      return false
    }

    return true
  }

  /**
   * Null when the host is not in channel form or the channel state has no tool instance.
   */
  private fun getExactToolByURL(uri: URI): Pair<ChannelId, ToolInstance>? {
    val channelId = asChannelId(uri.host) ?: return null
    val channelState = tools.value[channelId] ?: return null
    return channelState.toToolInstanceOrNull()?.let { channelId to it }
  }

  /**
   * application types whose activation hosts contain the first label of the URL host
   */
  private fun getAppTypeByURL(uri: URI): Set<ApplicationType> {
    // Host "abc.def" gives label "abc"; a null host throws here, which the callers' try blocks
    // catch.
    val name = uri.host.split(".")[0]
    return applicationTypesByHost(name)
  }

  /**
   * first channel whose tool id is one of [applicationTypes] and that has a tool instance
   */
  private fun getFirstInstalledMatchingTool(applicationTypes: Set<ApplicationType>): Pair<ChannelId, ToolInstance>? {
    // When several channels match, iteration order of the tools map decides which instance is
    // returned.
    return tools.value.asSequence()
      .filter { (_, channelState) -> applicationTypes.contains(channelState.tool.toolId) }
      .firstNotNullOfOrNull { (id, channelState) ->
        channelState.toToolInstanceOrNull()?.let { id to it }
      }
  }

  /**
   * The exact channel from the host wins; otherwise the first installed tool whose application
   * type lists the host's first label.
   */
  private fun getToolByURL(uri: URI) = try {
    getExactToolByURL(uri)?.second ?: getFirstInstalledMatchingTool(getAppTypeByURL(uri))?.second
  } catch (e: Exception) {
    Logger.warn(e)
    null
  }

  /**
   * Keys of the available tools map are the application types; tools without activation hosts
   * never match.
   */
  private fun applicationTypesByHost(host: String): Set<ApplicationType> = availableTools
    .value.tools
    .filterValues { it.tool.activation?.hosts?.contains(host) ?: false }
    .keys

  private fun getProtocol(remoteUrl: String): String? = when {
    remoteUrl.startsWith("git@") -> "ssh"

    remoteUrl.startsWith("ssh://") -> "ssh"

    remoteUrl.startsWith("https://") -> "https"

    remoteUrl.startsWith("http://") -> "http"

    else -> null
  }
}
