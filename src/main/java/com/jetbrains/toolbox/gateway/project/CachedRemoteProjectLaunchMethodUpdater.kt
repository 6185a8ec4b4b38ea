/*
 * Builds launch methods for remote projects that come from cached stubs, so they can open in an
 * IDE on their dev environment. The state flow follows the environment keys of the stub source to
 * each environment's tool state manager, then to that manager's ordered tools, giving a map from
 * project environment id to (channel id, tool) pairs. getLaunchMethods reads that map for one
 * project, checks that the environment is connected, and can narrow the tools by the project's IDE
 * hint. It returns one launch method only when exactly one compatible tool remains.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.tools.HasCustomName
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

@OptIn(ExperimentalCoroutinesApi::class)
class CachedRemoteProjectLaunchMethodUpdater(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val source: CachedRemoteProjectSource,
    private val hintParser: ToolHintParser,
    coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<Map<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>>(coroutineScope) {

    /**
     * The first stage switches its subscriptions whenever the set of stub environments changes.
     * The second stage follows each manager's ordered tools, and a null manager counts as an empty
     * tool list, so that environment still has a key in the map.
     */
    override val externalStateFlow: StateFlow<Map<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>> = source.stubState
        .mapState { it.keys }
        .flatMapState { environments ->
            val states = environments.map { id ->
                getToolStateManagerFlow(id).mapState { id.toProjectEnvironmentId() to it }
            }
            // With no environments there is nothing to combine, so a constant empty map is emitted
            // instead.
            if (states.isEmpty()) {
                SingleStateFlow(emptyMap<RemoteProject.EnvironmentId, ToolStateManager?>())
            } else {
                // toMap keeps the last pair for a key, so if two dev environment ids map to the
                // same project environment id, only one manager is kept.
                combineStates(states) { it.toList().toMap() }
            }
        }
        .flatMapLatest { toolStatesMap ->
            val states = toolStatesMap.map { (environmentId, toolStateManager) ->
                (toolStateManager?.getOrderedTools() ?: SingleStateFlow(emptyList())).mapState { environmentId to it }
            }
            if (states.isEmpty()) {
                SingleStateFlow(emptyMap<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>())
            } else {
                combineStates(states) { it.toList().toMap() }
            }
        }
        .stateIn(coroutineScope, SharingStarted.Lazily, emptyMap())

    override val order: Int = 6

    /**
     * Returns an empty list or a list of exactly one method. Its id is the matched channel id
     * prefixed with "external-", and its priority is OTHER with value 0.
     */
    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: Map<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>
    ): List<LaunchMethodWithPriority> {
        if (project !is RemoteProject || project.source != RemoteProject.Source.CachedStub) return emptyList()

        // A missing key means the environment has no entry in the combined state yet, so nothing
        // can be offered.
        val environmentToolStates = externalState[project.environmentId] ?: return emptyList()
        // Reads the current stub snapshot directly, which is not necessarily the snapshot that
        // externalState was built from.
        val environments = source.stubState.value.keys

        // Find the dev environment the cached project belongs to
        val environmentId = environments.firstOrNull { it.toProjectEnvironmentId() == project.environmentId }
        if (environmentId == null) {
            Logger.warn("Couldn't find environment for project ${project.name}: couldn't find environment id: $environmentId")
            return emptyList()
        }

        val environmentInterfaces = with(DevEnvironmentManagerExtensions) {
            devEnvironmentManager.findEnvironment(environmentId)
        }?.rawInterfaces?.value
        // A null value here means either the environment is unknown or its interfaces are not
        // available.
        if (environmentInterfaces == null) {
            Logger.debug { "Environment: $environmentId is not connected. Skipping..." }
            return emptyList()
        }

        val toolStateManager = environmentInterfaces.getToolStateManager(coroutineScope)

        // Narrow the IDEs to launch by the project's IDE hint
        val whitelistedChannelIds = project.ideHint?.let { hint ->
            val rules = hintParser.parse(hint)
            // The hint becomes rules, and the rules select installed tools on the remote side.
            // Each tool is then mapped to its channel id through the tool state manager, and tools
            // the manager doesn't know are dropped. With no hint the whitelist is null and nothing
            // is filtered. A hint that matches nothing gives an empty whitelist, so no tool
            // matches.
            environmentInterfaces.remoteIdeaToolBuildQuery.findInstalledTools(rules).mapNotNull {
                toolStateManager.getInstalledTool(it.type.value, it.versionName, it.buildNumber.value).value?.first
            }
        }

        // Select a tool to launch based on whether one is available and compatible
        val matchedTool = environmentToolStates.singleOrNull {
            // singleOrNull gives null both for zero matches and for several. For example, two
            // compatible IDEs and no hint return no launch method.
            it.second.supportsRemoteDevelopment == true && (whitelistedChannelIds == null || it.first in whitelistedChannelIds)
        }

        // If no single tool is found, log the compatible IDEs and exit
        if (matchedTool == null) {
            Logger.info("Project ${project.paths.joinToString(", ", "[", "]")} couldn't pick the IDE to launch")
            // With a null custom name, the log lists each IDE under its plain tool name and
            // version.
            val noCustomName = object : HasCustomName {
                override val customName: String? = null
            }
            Logger.info("Compatible IDEs: ${environmentToolStates.filter { it.second.supportsRemoteDevelopment == true }.joinToString(", ", "[", "]") { (_, description) -> description.toolNameWithVersion(noCustomName) }}")

            return emptyList()
        }

        // Prepare and return the launch method configuration
        return LaunchMethodWithPriority(
            method = RemoteToolLaunchMethod(
                id = LaunchMethodId("external-${matchedTool.first}"),
                remoteChannelId = matchedTool.first,
                toolId = matchedTool.second.toolId,
                name = matchedTool.second.toolName,
                icon = matchedTool.second.icon,
            ),
            priority = LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, 0L)
        ).let(::listOf)
    }

    /**
     * Retrieves a [StateFlow] for the [ToolStateManager] associated with a given [DevEnvironmentId].
     *
     * @param devEnvironmentId The ID of the dev environment for which to get the tool state manager.
     * @return A [StateFlow] emitting the [ToolStateManager] for the given dev environment, or null if the environment or its interfaces are not available.
     */
    private fun getToolStateManagerFlow(devEnvironmentId: DevEnvironmentId): StateFlow<ToolStateManager?> =
        with(DevEnvironmentManagerExtensions) {
            // A null environment state, a null interfaces value or a missing interfaces flow all
            // produce null. Otherwise the manager is built in the connection's own scope.
            devEnvironmentManager
                .environmentState(devEnvironmentId)
                .flatMapState { it?.rawInterfaces?.mapState { it?.getToolStateManager(it.connectionScope) } ?: SingleStateFlow(null) }
        }

}
