/*
 * Turns the installed tools and the catalogue's supersede relations into candidate "open project"
 * launch methods, each with a priority. A lazily built state flow combines the ordered, visible
 * installed tools with each application type's list of superseded applications, and
 * getLaunchMethods receives a snapshot of that state. File-system projects with managed-tool
 * sources get the channels they were opened with, plus channels of the same or a superseding tool.
 * VCS repositories get every IntelliJ-based installed tool, ranked by list position.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupersededApplication
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Update provider for providing probable launch methods
 */
class InstalledToolLaunchMethodUpdater(
    toolManager: ToolManager,
    availableToolFlow: StateFlow<AvailableTools>,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) :
    LaunchMethodUpdater<InstalledToolLaunchMethodUpdater.ExternalState>(coroutineScope) {

    override val order: Int
        get() = 2

    /**
     * Built on first access, and SharingStarted.Eagerly then starts collecting in coroutineScope
     * at once. Until both source flows emit, readers see the empty initial state.
     */
    protected override val externalStateFlow: StateFlow<ExternalState> by lazy {
        // Keeps the order from getOrderedTools and drops hidden or non-installed states, so later
        // indices count only visible installed tools.
        val installedToolsWithIndexFlow = toolManager.getOrderedTools(settingsManager).map { tools ->
            tools.filter {
                (!it.second.tool.hidden) && it.second.tool is InstalledTool
            }
        }

        // Reduces each available tool to the applications it supersedes, keyed by application
        // type.
        val availableSupersedesFlow = availableToolFlow.map { it.tools.mapValues { tool -> tool.value.tool.supersedes } }

        combine(
            installedToolsWithIndexFlow,
            availableSupersedesFlow
        ) { orderedTools, supersedes ->
            ExternalState(orderedTools, supersedes)
        }.stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            ExternalState(listOf(), mapOf<ApplicationType, List<SupersededApplication>>())
        )
    }

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: ExternalState,
    ): List<LaunchMethodWithPriority> {
        // Destructuring is positional, so it relies on the field order of ExternalState.
        val (installedTools, supersededApplicationsMap) = externalState
        // Checked before the VCS branch, so a project matching both branches gets only
        // managed-tool methods.
        if (project is FileSystemProject && sources.filterIsInstance<ManagedToolProjectSource>().toSet()
                .isNotEmpty()
        ) {
            return managedToolSourcesToLaunchMethods(
                sources.filterIsInstance<ManagedToolProjectSource>().toSet(),
                installedTools,
                supersededApplicationsMap
            )
        }

        if (project is VcsRepository) {
            return hostedProjectLaunchMethods(installedTools)
        }

        return listOf()
    }

    private fun managedToolSourcesToLaunchMethods(
        toolSources: Collection<ManagedToolProjectSource>,
        installedTools: List<Pair<ChannelId, ChannelState>>,
        supersedes: Map<ApplicationType, List<SupersededApplication>>,
    ): List<LaunchMethodWithPriority> {
        val installedToolCandidates = mutableListOf<Pair<ChannelId, LaunchMethodPriority>>()

        // A set gives constant-time membership checks for the filter below.
        val installedChannelIds = installedTools.map { it.first }.toSet()

        // Recent projects with source info directly to installed tool ids
        installedToolCandidates += toolSources.filterIsInstance<InstalledToolProjectSource>().filter {
            // Sources recording a channel that is no longer installed are dropped. The rest rank
            // as USED by their last interaction time.
            it.channelId in installedChannelIds
        }.map { it.channelId to LaunchMethodPriority(LaunchMethodPriority.Type.USED, it.lastInteraction.epochSeconds) }

        // Every source, installed-tool ones included, also adds SIMILAR_METHOD_USED entries.
        // Results are not deduplicated, so one channel can appear several times with different
        // priorities.
        toolSources.forEach { toolSource ->
            val toolId = toolSource.toolId

            val matchingTools = installedTools.filter {
                it.second.tool.toolId == toolId
            }.map { it.first }

            val supersedingTools = installedTools.filter {
                // A tool counts as superseding when its type's supersedes list holds an entry
                // whose id equals this source's toolId.
                supersedes[it.second.tool.toolId]?.any { it.id == toolId } ?: false
            }.map { it.first }

            (matchingTools + supersedingTools).forEach {
                installedToolCandidates += it to LaunchMethodPriority(
                    LaunchMethodPriority.Type.SIMILAR_METHOD_USED,
                    toolSource.lastInteraction.epochSeconds,
                )
            }
        }

        // The id depends only on the channel, so duplicate candidates for one channel share a
        // LaunchMethodId.
        return installedToolCandidates.map { (channelId, priority) ->
            LaunchMethodWithPriority(
                InstalledToolOpenProject(LaunchMethodId("open-${channelId}"), channelId),
                priority
            )
        }
    }

    private fun hostedProjectLaunchMethods(installedTools: List<Pair<ChannelId, ChannelState>>): List<LaunchMethodWithPriority> {
        // The index is taken after filtering, so for ordered tools [A (no IntelliJ extension), B,
        // C], B gets 0 and C gets 1.
        val installedToolCandidates = installedTools.filter { it.second.tool.intellijExtension != null }.mapIndexed { index, pair ->
            // Only IntelliJ-based tools, ranked by their position in the ordered list
            pair.first to LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, index.toLong())
        }

        return installedToolCandidates.map { (channelId, priority) ->
            LaunchMethodWithPriority(
                InstalledToolOpenProject(LaunchMethodId("open-${channelId}"), channelId),
                priority
            )
        }
    }

    /**
     * A snapshot of the inputs getLaunchMethods needs, emitted whenever either source flow
     * changes.
     */
    data class ExternalState(
        val orderedTools: List<Pair<ChannelId, ChannelState>>,
        val supersedes: Map<ApplicationType, List<SupersededApplication>>,
    )
}
