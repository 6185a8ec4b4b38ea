/*
 * Builds the live list of available tools. It parses the feed into tool models, adds the tools
 * from the extra sources, merges entries that describe the same tool, and then passes the result
 * through each updater in turn. The feed flow and the combined extra-source flows are joined with
 * combine, so a change on either side recomputes the whole set. The result is kept in a StateFlow
 * that starts eagerly in the given scope.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.Build
import com.jetbrains.toolbox.feed.Distribution
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.feed.ToolVersion
import com.jetbrains.toolbox.feed.isFromTbe
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VersionWithBuilds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock

import okio.Path.Companion.toPath

class AvailableToolProviderImpl(
    feedProvider: FeedProvider,
    additionalToolSources: Collection<AvailableToolSource>,
    updaters: Collection<AvailableToolsUpdater>,
    private val imageManager: ImageManager,
    private val clock: Clock,
    coroutineScope: CoroutineScope
) : AvailableToolProvider {

    /**
     * Carries the parsed feed tools together with the isFromTbe result of the feed's source, so
     * that flag reaches AvailableTools alongside the merged tools.
     */
    private data class ToolsWithSource(
        val tools: Collection<ToolWithVersions>,
        val fromTbe: Boolean
    )

    override val state: StateFlow<AvailableTools>

    init {
        /**
         * The whole feed is parsed again on every emission, not patched incrementally.
         */
        val feedToolSource = feedProvider.feed.map { parseFeedTools(it) }
        val mergedAdditionalSources = if (additionalToolSources.isNotEmpty()) {
            // This waits until every extra source has emitted at least once, then flattens their
            // lists into one list.
            combine(additionalToolSources.map { it.state }) { it.flatMap { s -> s } }
        } else {
            // With no extra sources, this single empty list still gives the outer combine a value
            // from this side, so feed updates can pass through.
            flowOf(emptyList())
        }

        val flow = combine(feedToolSource, mergedAdditionalSources) { feed, additional ->
            val allTools = feed.tools + additional
            // Merging happens first, so updaters see one entry per tool. Updaters run in
            // collection order, and each one receives the previous one's output.
            val mergedTools = updaters.fold(mergeTools(allTools)) { tools, updater -> updater.update(tools) }
            AvailableTools.from(mergedTools, feed.fromTbe)
        }

        /**
         * The initial value is built from the feed's current value alone. Until the combined flow
         * first emits, the state has no extra-source tools and no updater changes.
         */
        state = flow.stateIn(
            scope = coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = parseFeedTools(feedProvider.feed.value).let { AvailableTools.from(mergeTools(it.tools), it.fromTbe) }
        )
    }

    /**
     * associateBy keeps the last tool for each applicationType, so distinct tools sharing one
     * applicationType collapse into a single entry. updatedAt is stamped from the clock on every
     * rebuild.
     */
    private fun AvailableTools.Companion.from(tools: Set<ToolWithVersions>, fromTbe: Boolean) = AvailableTools(
        tools = tools.associateBy { it.tool.applicationType },
        fromTbe = fromTbe,
        updatedAt = clock.now()
    )

    private fun parseFeedTools(feed: FeedV2WithSource): ToolsWithSource {
        val tools = feed.tools.map { feedTool ->
            val tool = AvailableTool.of(feedTool)

            // Each distribution of each build becomes its own AvailableBuild. A build with two
            // distributions therefore yields two entries with the same id.
            val versions = feedTool.toolVersions.map { feedVersion ->
                VersionWithBuilds(
                    version = version(feedVersion, feedTool),
                    builds = feedVersion.builds.flatMap { feedBuild ->
                        feedBuild.distributions.map { feedDistribution ->
                            build(feedBuild, feedDistribution)
                        }
                    })
            }

            val patches = feedTool.patches.map { ToolPatch(it) }.toSet()

            ToolWithVersions(tool, versions, patches)
        }

        return ToolsWithSource(tools, feed.source.isFromTbe())
    }

    /**
     * Groups by tool equality. If the feed and an extra source both list the same tool with
     * version 1.0, the result is one tool whose 1.0 entry holds the builds from both.
     */
    private fun mergeTools(tools: Collection<ToolWithVersions>): Set<ToolWithVersions> =
        tools.groupBy { it.tool }
            .map { (tool, tools) ->
                val versions = mergeVersions(tools.flatMap { it.versions })
                // Collecting into a set drops patches that compare equal across the grouped
                // entries.
                val patches = tools.flatMapTo(mutableSetOf<ToolPatch>()) { it.patches }
                ToolWithVersions(tool, versions, patches)
            }
            .toSet()

    /**
     * Version groups keep the order in which each version first appears. Their builds are
     * concatenated in that order, and duplicate builds are not removed.
     */
    private fun mergeVersions(versions: List<VersionWithBuilds>): List<VersionWithBuilds> =
        versions.groupBy { it.version }
            .map { (version, builds) ->
                VersionWithBuilds(version, builds.flatMap { it.builds })
            }

    private fun version(feedVersion: ToolVersion, feedTool: Tool) =
        AvailableVersion(
            name = feedVersion.name,
            quality = feedVersion.quality,
            majorVersion = feedVersion.majorVersion,
            icon = (feedVersion.icon ?: feedTool.icon)?.let { imageManager.convert(it) },
            whatsNew = feedVersion.whatsNew,
            licensing = feedVersion.licensing
        )

    private fun build(feedBuild: Build, feedDistribution: Distribution) =
        AvailableBuild(
            id = feedBuild.number,
            whatsNew = feedBuild.whatsNew,
            type = feedDistribution.type,
            stripDirectories = feedDistribution.stripDirectories,
            command = feedDistribution.command?.toPath(),
            embeddedClient = feedDistribution.embeddedClient?.let {
                AvailableBuild.EmbeddedClient(command = it.command?.let { command -> command.toPath() })
            },
            downloadUrl = feedDistribution.downloadUrl,
            downloadSize = feedDistribution.downloadSize,
            auth = feedDistribution.auth,
            checksums = feedDistribution.checksums,
            arguments = feedDistribution.arguments,
            requirements = feedDistribution.requirements,
            dotDesktopExtraEntries = feedDistribution.dotDesktopExtraEntries,
            supportsRemoteDevelopment = feedBuild.remoteDevelopment?.canActAsRemoteHost == true,
            fileAssociationsSupport = feedDistribution.fileAssociationsSupport,
            startupWmClass = feedDistribution.startupWmClass,
            postInstall = feedDistribution.postInstall,
            preUninstall = feedDistribution.preUninstall,
            iconPath = feedDistribution.iconPath?.toPath(),
            released = feedBuild.released,
            expires = feedBuild.expires,
            intelliJProperties = feedDistribution.intelliJProperties,
            reSharperData = feedBuild.reSharperData
        )
}
