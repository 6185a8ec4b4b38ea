/*
 * Works out what can be changed for one installed tool instance: the newest update, an update that
 * honours skipped builds, a rollback to an earlier unexpired build, and a status. The available
 * tools and the patch setting are read once from their StateFlows, so every computation in one
 * call uses the same snapshot. getUpdate picks the highest build newer than the installed one and
 * chooses between a patch sequence and a full download. getStatus then checks whether the install
 * directory can be overwritten and whether a previous failed update postpones the latest one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.isToolUpdateAllowed
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.PatchSequence
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import okio.FileSystem
import org.tinylog.kotlin.Logger

class ChangeOptionsCalculator(
    private val available: StateFlow<AvailableTools>,
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val allowPatches: StateFlow<Boolean>,
    private val clock: Clock,
    private val fileSystem: FileSystem,
    private val buildMapper: BuildMapper,
) {

    fun calculateOptions(
        toolInstance: ToolInstance,
    ): ChangeOptions {
        // Updates are offered only when the environment allows them, and never for the
        // jetBrainsClient tool.
        if (!environmentDescriptorProvider.isToolUpdateAllowed() ||
            toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient
        ) {
            return ChangeOptions.noChanges
        }

        val allTools = available.value
        val allowPatches = allowPatches.value
        val channel = toolInstance.channel
        val latestUpdate =
            getUpdate(
                availableTools = allTools,
                allowPatches = allowPatches,
                toolInstance = toolInstance,
                buildFilter = channel.updateFilter::defaultBuildFilter,
                failedUpdate = channel.updateFilter.failedUpdate,
            )

        val status = getStatus(channel, toolInstance.tool, latestUpdate)

        // The same selection as latestUpdate, but with the skipped-build filter and no failed
        // update, so this result never carries a previousFailedUpdate.
        val skipUpdate = getUpdate(
            availableTools = allTools,
            allowPatches = allowPatches,
            toolInstance = toolInstance,
            buildFilter = channel.updateFilter::skippedBuildFilter,
        )

        // the most recent previous build that has not expired
        val fullUpdate = channel.history.toolBuilds.drop(1).firstOrNull {
            // drop(1) skips the first history entry. A build with no expiry date always counts as
            // valid; otherwise its local expiry, converted in the system time zone, must be
            // strictly after now.
            it.build.expires?.toInstant(TimeZone.currentSystemDefault())?.let { valid ->
                valid > clock.now()
            } ?: true
        }?.let { ToolUpdate.Full(it) }

        return ChangeOptions(
            latestUpdate = latestUpdate,
            skipUpdate = skipUpdate,
            rollbackUpdate = fullUpdate,
            status = status,
        )
    }

    private fun getStatus(
        channel: Channel,
        tool: InstalledTool,
        latestUpdate: ToolUpdate?,
    ) = if (!channel.canOverwriteInstallationDirectory(fileSystem)) {
        val installationDirectory = channel.installationDirectory
        if (tool.toolId != WellKnownApplications.toolbox) {
            Logger.info("Updates for tool ${tool.toolId}('$installationDirectory') will not be available because the parent directory '${installationDirectory.parent}' is not writable.")
        }

        ChangeOptions.Status.DirectoryIsNotWritable
    } else {
        if (!channel.autoUpdate) {
            ChangeOptions.Status.Ok
        } else {
            // A recorded failure counts only when it is for the very build now offered as the
            // latest update; with no latest update it matches only a null build number.
            val previousFailedUpdate = channel.updateFilter.failedUpdate
                ?.takeIf { previousFailedUpdate ->
                    // the failed update is for the latest build
                    previousFailedUpdate.buildNumber == latestUpdate?.build?.build?.id
                }

            if (previousFailedUpdate == null) {
                ChangeOptions.Status.Ok
            } else {
                // A missing shouldPostponeUntil makes the let return null, and null != false is
                // true, so the update stays postponed with no end. With a time set, the status
                // becomes Ok only once clock.now() reaches it.
                if (previousFailedUpdate.shouldPostponeUntil?.let { clock.now() < it } != false) {
                    ChangeOptions.Status.Postponed
                } else {
                    ChangeOptions.Status.Ok
                }
            }
        }
    }

    private fun getUpdate(
        availableTools: AvailableTools,
        allowPatches: Boolean,
        toolInstance: ToolInstance,
        buildFilter: (AvailableBuild) -> Boolean,
        failedUpdate: FailedUpdate? = null,
    ): ToolUpdate? {
        val tool = toolInstance.tool
        val channel = toolInstance.channel
        // Candidates pass the channel's version filter and the given build filter, must be newer
        // than the installed build, and the greatest by ToolBuild's ordering wins; none at all
        // gives null.
        val update = availableTools.filter(
            toolId = tool.toolId,
            versionFilter = channel.updateFilter::versionFilter,
            buildFilter = buildFilter,
        ).filter {
            it.succeedsTheBuildOf(tool)
        }.maxOrNull() ?: run {
            return null
        }

        // patches are used only when they are noticeably smaller than the full download
        val patchSequence = if (allowPatches) {
            availableTools.tools[update.tool.applicationType]?.patchesGroupedByFrom?.let { toolBuilds ->
                findPatchSequence(
                    tool.buildNumber,
                    update.build.id,
                    toolBuilds
                )?.takeIf {
                    // The allowed total shrinks by 25% per patch. One patch must be under 75% of
                    // the full size, two under 50% and three under 25%; four or more are never
                    // used. For example, a 1000 MB build with two patches totalling 450 MB passes,
                    // because 450 < 500.
                    it.isNotEmpty() && it.sumOf { patch -> patch.downloadSize } < update.build.downloadSize * (1.0 - 0.25 * it.size)
                }
            }
        } else {
            null
        }

        // A failure is attached only when it was recorded for this same build.
        val previousFailedUpdate = failedUpdate?.takeIf { it.buildNumber == update.build.id }
        return if (patchSequence != null) {
            ToolUpdate.Patches(
                build = update,
                patches = PatchSequence(toolInstance, patchSequence),
                previousFailedUpdate = previousFailedUpdate,
            )
        } else {
            ToolUpdate.Full(
                build = update,
                previousFailedUpdate = previousFailedUpdate,
            )
        }
    }

    private fun ToolBuild.succeedsTheBuildOf(tool: InstalledTool): Boolean {
        val appType = this.tool.applicationType
        val buildNumber = this.build.id

        // Ordinal numbers are compared only when both the mapper and the installed tool provide
        // one; otherwise the raw build numbers are compared with their own ordering.
        val ordinal = buildMapper.getOrdinalBuildNumber(appType, buildNumber)
        val localOrdinal = tool.ordinalBuildNumber
        if (ordinal != null && localOrdinal != null) {
            Logger.debug { "Calculating update for ${tool.toolId} comparing ordinal builds: $ordinal and $localOrdinal" }
            return ordinal > localOrdinal
        } else {
            Logger.debug { "Calculating update for ${tool.toolId} comparing builds: $buildNumber and ${tool.buildNumber}" }
            return buildNumber > tool.buildNumber
        }
    }
}
