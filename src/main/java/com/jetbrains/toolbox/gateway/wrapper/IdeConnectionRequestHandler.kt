/*
 * Opens an IDE in a remote dev environment when a connection request arrives, handling each
 * request once at a time in a background coroutine. registerIdeConnectionRequest records the
 * request under a mutex, then a coroutine waits for the environment's raw interfaces. If a custom
 * launch provider exists for the environment, a URI launch method is used. Otherwise the standard
 * path turns the version hint into installed tools and either launches a single tool by its
 * channel id or waits for a project launch method bound to one of the tools' channels. The request
 * leaves the registered set when its coroutine ends, whether the launch worked or threw, so an
 * equal request can run again later.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.environmentState
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.RemoteProject.EnvironmentId as ProjectEnvironmentId
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.UriLaunchMethod
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UniversalIntellijToolBuildDescriptor
import com.jetbrains.toolbox.tools.model.ChannelId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.tinylog.kotlin.Logger

/**
 * Duplicate detection relies on IdeConnectionRequest equality, so only requests whose equals
 * matches are skipped while one is in flight.
 */
internal class IdeConnectionRequestHandler(
    private val hintParser: ToolHintParser,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val projectManagerForEnvironment: (DevEnvironmentId) -> ProjectManager,
    private val customLaunchService: CustomLaunchService,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Makes the contains check and the add one atomic step, so two concurrent registrations of
     * equal requests cannot both pass; removal in the finally block runs outside it and relies on
     * the concurrent set.
     */
    private val mutex = Mutex()
    private val registeredRequests = ConcurrentHashMap.newKeySet<IdeConnectionRequest>()

    /**
     * A missing environment state maps to a flow of null, which firstNotNull skips, so this
     * suspends until the environment exposes non-null raw interfaces, with no timeout.
     */
    private suspend fun getRawInterfaces(environmentId: DevEnvironmentId) : RawInterfaces {
        return devEnvironmentManager.environmentState(environmentId).flatMapState {
            it?.rawInterfaces ?: SingleStateFlow(null)
        }.firstNotNull()
    }

    /**
     * Returns once the request is recorded; the launch itself runs in coroutineScope, so callers
     * do not wait for the IDE.
     */
    suspend fun registerIdeConnectionRequest(ideConnectionRequest: IdeConnectionRequest) {
        mutex.withLock {
            if (registeredRequests.contains(ideConnectionRequest)) {
                Logger.info("Skipping the IDE connection request $ideConnectionRequest because it's already registered")
                // Non-local return out of withLock releases the lock and exits without launching
                // anything.
                return
            } else {
                Logger.info(
                    "Registered a request to connect to the IDE." +
                        " env_id: ${ideConnectionRequest.environmentId}, "
                )
                registeredRequests.add(ideConnectionRequest)
            }
        }
        coroutineScope.launch {
            try {
                val rawInterfaces: RawInterfaces = getRawInterfaces(ideConnectionRequest.environmentId)
                val projectEnvironmentId = ideConnectionRequest.environmentId.toProjectEnvironmentId()

                // Raw interfaces are awaited even when a custom provider is found and then not
                // used on that branch.
                val customLauncher = customLaunchService.getProvider(projectEnvironmentId.value)
                if (customLauncher != null) {
                    handleCustomLauncher(ideConnectionRequest, customLauncher, projectEnvironmentId)
                } else {
                    handleStandardLauncher(ideConnectionRequest, rawInterfaces)
                }
            } finally {
                // Runs on normal completion, exceptions and cancellation alike, so a failed
                // request never blocks a later identical one.
                registeredRequests.remove(ideConnectionRequest)
            }
        }
    }

    private suspend fun handleCustomLauncher(
        ideConnectionRequest: IdeConnectionRequest,
        customLauncher: CustomLaunchService.Provider,
        projectEnvironmentId: ProjectEnvironmentId
    ) {
        val launchMethod = UriLaunchMethod(
            LaunchMethodId("uri"),
            projectEnvironmentId.value,
            customLauncher.name,
            customLauncher.icon,
        )
        val projectManager = projectManagerForEnvironment(ideConnectionRequest.environmentId)
        // Takes the current project snapshot without waiting, unlike launchToolViaProjectManager,
        // so projects that appear later are not seen here.
        val projects = projectManager.state.first().projects.filterIsInstance<RemoteProject>()

        // Prefers a project with a path equal to the hint, falls back to the first remote project
        // regardless of the hint, and gives up only when there are no remote projects.
        val launchingProject = projects.find { project -> project.paths.any { path -> path == ideConnectionRequest.projectPathHint } }
            ?: projects.firstOrNull()
            ?: run {
                Logger.info {"No project found for a tool ${customLauncher.name}" }
                return
            }
        Logger.info { "Auto-launching tool ${launchingProject.id} for environment ${launchingProject.name}" }

        // Launch errors are logged and swallowed so the coroutine ends normally.
        try {
            projectManager.launch(launchingProject, launchMethod)
        } catch (e: Exception) {
            Logger.warn(e, "Auto-launching ${customLauncher.name} for environment ${launchingProject.name} failed")
        }
    }

    private suspend fun handleStandardLauncher(
        ideConnectionRequest: IdeConnectionRequest,
        rawInterfaces: RawInterfaces
    ) {
        // With no version hint every tool is accepted via the "*" rule.
        val rules = ideConnectionRequest.ideVersionHint?.let { hintParser.parse(it) }
            ?: hintParser.parse("*")
        val intellijToolBuildQuery = rawInterfaces.remoteIdeaToolBuildQuery
        val attempts = 4
        val initialDelay = 2.toDuration(DurationUnit.SECONDS)
        // Retries with exponential backoff until some installed tools are found
        var foundTools: List<UniversalIntellijToolBuildDescriptor>? = null
        for (attempt in 0 until attempts) {
            try {
                // An empty result becomes null through takeIf, so "no tools yet" is retried just
                // like an exception.
                foundTools = intellijToolBuildQuery.findInstalledTools(rules).takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                // retried after the delay below
            }
            if (foundTools != null) break
            // Delays grow 2 s, 4 s, 8 s, 16 s for attempts 0 to 3; the delay also follows the last
            // failed attempt, so a total failure waits about 30 s before logging.
            delay(initialDelay * 2.0.pow(attempt))
        }
        val tools = foundTools ?: emptyList()

        if (tools.isEmpty()) {
            Logger.error("${logPrefix(ideConnectionRequest)}tool not found")
            return
        }

        val toolStateManager = rawInterfaces.getToolStateManager(coroutineScope)

        // tools is non-empty here, so the project manager is used only with a path hint and two or
        // more tools; with one tool, or several and no hint, the direct path runs and refuses the
        // ambiguous case.
        if(ideConnectionRequest.projectPathHint != null && tools.size != 1){
            launchToolViaProjectManager(ideConnectionRequest, tools, toolStateManager)
        } else {
            launchToolDirectly(ideConnectionRequest, tools, toolStateManager, rawInterfaces)
        }
    }

    private suspend fun launchToolDirectly(
        ideConnectionRequest: IdeConnectionRequest,
        tools: List<UniversalIntellijToolBuildDescriptor>,
        toolStateManager: ToolStateManager,
        rawInterfaces: RawInterfaces
    ) {
        Logger.debug("No project path specified or only one tool matches the query. Trying to launch the tool directly")
        // singleOrNull is null when several tools match, e.g. two installed builds, which are
        // listed in the error instead of guessing one.
        val tool = tools.singleOrNull() ?: run {
            Logger.error("${logPrefix(ideConnectionRequest)}more than one tool matching rules:\n" +
                tools.joinToString("\n") { 
                    " -${it.productCode}-${it.buildNumber}"
                })
            return
        }
        val attempts = 4
        val initialDelay = 2.toDuration(DurationUnit.SECONDS)
        // Retries with exponential backoff until the installed tool reports its channel id
        var channelId: ChannelId? = null
        for (attempt in 0 until attempts) {
            try {
                // The installed-tool state is read as a pair whose first element is the channel
                // id; a null value or null first means the tool is not yet known and triggers
                // another attempt.
                channelId = toolStateManager.getInstalledTool(
                    tool.type.value,
                    tool.versionName,
                    tool.buildNumber.value
                ).value?.first
            } catch (e: Exception) {
                // retried after the delay below
            }
            if (channelId != null) break
            delay(initialDelay * 2.0.pow(attempt))
        }
        if (channelId == null) {
            Logger.error("${logPrefix(ideConnectionRequest)}channel id for tool not found")
            return
        }
        val toolLaunchManager = rawInterfaces.toolLaunchManager
        Logger.info(
            "Auto-launching tool ${tool.productCode}-${tool.buildNumber} with project path " +
                    (ideConnectionRequest.projectPathHint ?: "<no project path specified>")
        )
        try {
            // A null project path hint is passed through, launching the tool without a project.
            toolLaunchManager.launchTool(channelId, tool.type, ideConnectionRequest.projectPathHint)
        } catch (e: Exception) {
            Logger.warn(e, "Auto-launching tool ${tool.productCode}-${tool.buildNumber} failed")
        }
    }

    private suspend fun launchToolViaProjectManager(
        ideConnectionRequest: IdeConnectionRequest,
        tools: List<UniversalIntellijToolBuildDescriptor>,
        toolStateManager: ToolStateManager
    ) {
        // Channel ids are read once, without retries; tools whose channel is unknown are dropped,
        // and if none remain no launch method can match and the wait below never ends.
        val channelIds = tools.mapNotNull {
            toolStateManager.getInstalledTool(it.type.value, it.versionName, it.buildNumber.value).value?.first
        }
        val projectManager = projectManagerForEnvironment(ideConnectionRequest.environmentId)
        // The predicate runs on every emitted project state until it returns true, so the launch
        // happens exactly once, inside the predicate, on the first state with a match.
        projectManager.state.first {
            val projectsWithLaunchMethods =
                it.projects
                    .filterIsInstance<RemoteProject>()
                    .flatMap { project -> it.sortedLaunchMethods(project.id).map { launchMethod -> project to launchMethod } }
            val allMatchingProjects = projectsWithLaunchMethods
                .filter { (project, _) -> project.paths.any { path -> path == ideConnectionRequest.projectPathHint } }
                .distinctBy { it.second to it.first.paths.firstOrNull() }

            // Order follows sortedLaunchMethods, so the first suitable method per that ordering
            // wins; only remote tool methods whose channel belongs to a found tool qualify.
            val launchingProject = allMatchingProjects.firstOrNull { (_, launchMethod) ->
                val remoteToolLaunchMethod = launchMethod as? RemoteToolLaunchMethod ?: return@firstOrNull false
                val channelId = remoteToolLaunchMethod.remoteChannelId
                channelId != null && channelId in channelIds
            }

            if (launchingProject == null) {
                Logger.info("No projects match hint: ${ideConnectionRequest.projectPathHint}. Waiting...")
                // Keeps waiting for a later project state; with no timeout this can suspend until
                // the scope is cancelled.
                return@first false
            }
            val (project, launchMethod) = launchingProject
            Logger.info { "Auto-launching tool ${launchMethod.id} for environment ${project.name}" }
            try {
                projectManager.launch(project, launchMethod)
            } catch (e: Exception) {
                Logger.warn(e, "Auto-launching tool ${launchMethod.id} for environment ${project.name} failed")
            }
            // Returns true even if launch threw, so a failed launch is not retried on the next
            // state.
            true
        }
    }

    /**
     * Ends with "Reason: " so each caller appends its specific cause.
     */
    private fun logPrefix(ideConnectionRequest: IdeConnectionRequest) =
        "Failed to launch IDE in environment: ${ideConnectionRequest.environmentId}, ideHint: ${ideConnectionRequest.ideVersionHint}, projectHint: ${ideConnectionRequest.projectPathHint}. Reason: "
}
