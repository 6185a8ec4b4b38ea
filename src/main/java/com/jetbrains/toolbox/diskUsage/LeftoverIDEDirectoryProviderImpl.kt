package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.getExpanded
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.intellij.getResolvedConfigDirectories
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import java.io.IOException
import java.util.regex.Pattern
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class LeftoverIDEDirectoryProviderImpl(
    private val availableToolFlow: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val fileSystem: FileSystem,
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock,
    private val wellKnownPaths: WellKnownPaths
) : LeftoverIDEDirectoryProvider {

    private val gracePeriod
        get() = settings.value.internal.leftoverGracePeriod

    /**
     * Computes a collection of potential leftover directories, calculating the difference between IDEs installed from the Feed
     * and the product config, system, plugins and log directories discovered under the current OS user configuration and caches paths.
     *
     * @return map with tool+version as the key and the associated paths that are leftovers
     */
    override val leftoverIDEDirectoryPaths: Map<LeftoverTool, Set<Path>> get() {
        val result: MutableMap<LeftoverTool, Set<Path>> = mutableMapOf()
        val availableTools = availableToolFlow.value
        val installedTools = toolManager.model.value
        // Directories modified after this instant are treated as still in use.
        val gracePeriodStart = clock.now() - gracePeriod

        val currentIntels = installedTools.values.filter { it.channel.getIntellij() != null }
        // Paths are expanded so they can be compared with the concrete paths listed on disk.
        val installedToolDirectories =
            currentIntels
                .mapNotNull { it.getResolvedConfigDirectories() }
                .flatMap { listOf(it.config, it.system, it.plugins, it.logs) }
                .map { it.getExpanded() }
                .toSet()

        val patternsToToolToCleanup = availableTools.tools.values
            .map { it.tool }
            .flatMap {
                it.intelliJProperties?.directoryPatterns?.map { pattern ->
                    pattern to it
                } ?: emptyList()
            }
            .groupBy { it.first }
            .mapValues { entry -> entry.value.minBy { it.second.name.length }.second }

        val toolsToDirectoryPatterns: Map<AvailableTool, Set<String>> = patternsToToolToCleanup.entries
            .groupBy { it.value }
            .mapValues { entry -> entry.value.map { it.key }.toSet() }

        toolsToDirectoryPatterns.forEach { (tool, patternsToCleanup) ->
            // Android Studio is excluded from the cleanup.
            if (tool.applicationType != WellKnownApplications.androidStudio) {
                // Keys carry the version taken from the directory name, so one tool yields one
                // entry per leftover version.
                result.putAll(getLeftoverDirs(patternsToCleanup, installedToolDirectories, gracePeriodStart).mapKeys { (version, _) ->
                    LeftoverTool(tool.applicationType, tool.name, version)
                })
            }
        }

        // This is added after the IDE entries and replaces any entry with an equal key.
        getVSCodePaths(availableTools, installedTools)?.let {
            result[it.first] = it.second
        }

        return result
    }

    private fun getVSCodePaths(
        availableTools: AvailableTools,
        installedTools: Map<ChannelId, ChannelState>,
    ): Pair<LeftoverTool, Set<Path>>? {
        // Any installed VS Code type suppresses the VS Code leftover entirely.
        val isVSCodeTypeInstalled = installedTools.values.any { WellKnownApplications.isVSCodeType(it.tool.toolId) }
        if (isVSCodeTypeInstalled) {
            return null
        }
        // Among the available VS Code types, the one earliest in vSCodeTypeApps names the entry.
        val availableVSCode = availableTools.tools.values
            .filter { WellKnownApplications.isVSCodeType(it.tool.applicationType) }
            .minByOrNull { WellKnownApplications.vSCodeTypeApps.indexOf(it.tool.applicationType) }

        if (availableVSCode != null) {
            val metadata = fileSystem.metadataOrNull(wellKnownPaths.vSCodeConfigDir)
            // The config directory is reported only when it exists as a directory.
            if (metadata?.isDirectory == true) {
                // VS Code has no version here, so the key uses an empty version.
                return LeftoverTool(
                    toolId = availableVSCode.tool.applicationType,
                    displayName = availableVSCode.tool.name,
                    version = "",
                ) to setOf(wellKnownPaths.vSCodeConfigDir)
            }
        }
        return null
    }

    /**
     * Goes through all the patterns defined by [patternsToCleanup] and for each one of them populates a map of leftover directories.
     *
     * @param patternsToCleanup set of patterns that can contain old IDE config/system/plugin/log directories; the parent of the
     *     pattern is listed and its matching children are the leftover directories
     * @param installedToolDirectories set of all the unique config/system/plugin/log directories currently in use by tools
     *     installed and discovered through Toolbox
     * @param gracePeriodStart physical changes after this cutoff are considered too recent to be leftovers
     */
    private fun getLeftoverDirs(patternsToCleanup: Set<String>, installedToolDirectories: Set<Path>, gracePeriodStart: Instant): Map<String, Set<Path>> {
        val result: MutableMap<String, Set<Path>> = mutableMapOf()
        patternsToCleanup.forEach { pattern ->
            val (parent, regex) = processPattern(pattern) ?: return@forEach
            // A failure in one pattern is logged and the remaining patterns are still processed.
            try {
                val metadata = fileSystem.metadataOrNull(parent)
                // A missing parent yields null metadata and is skipped without listing.
                if (metadata?.isDirectory == true) {
                    fileSystem.listOrNull(parent)?.forEach { potentialLeftoverDirToConsider ->
                        if (potentialLeftoverDirToConsider !in installedToolDirectories) {
                            // A name counts only if it is the quoted filename followed by digits
                            // and dots, and group 1 is that version.
                            regex.matchEntire(potentialLeftoverDirToConsider.name)?.groups?.get(1)?.value?.let { version ->
                                fileSystem.metadataOrNull(potentialLeftoverDirToConsider)
                                    ?.let { potentialLeftoverDirMetadata ->
                                        if (potentialLeftoverDirMetadata.isDirectory) {
                                            val lastModifiedAt = potentialLeftoverDirMetadata.lastModifiedAtMillis?.let(Instant.Companion::fromEpochMilliseconds)
                                            // A directory whose modification time is unknown
                                            // counts as old and is still reported.
                                            if (lastModifiedAt != null && lastModifiedAt > gracePeriodStart) {
                                                Logger.debug("Skipping fresh leftover directory $potentialLeftoverDirToConsider")
                                                // This label returns from the listing lambda, so
                                                // only this child is skipped and the remaining
                                                // children are still checked.
                                                return@forEach
                                            }
                                            // The same version found through several patterns of
                                            // one tool collects all its directories under one key.
                                            result.compute(version) { _, value -> if (value != null) value + potentialLeftoverDirToConsider else setOf(potentialLeftoverDirToConsider) }
                                        }
                                    }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                Logger.info("Couldn't process leftover directory pattern $pattern at directory $parent: ${e.message}")
            } catch (e: Exception) {
                Logger.warn(e, "Couldn't process leftover directory pattern $pattern at directory $parent")
            }
        }
        return result
    }

    /**
     * Processes the pattern into a path parent together with a regex to match the version and the potential leftover dir.
     *
     * @param pattern the potential leftover pattern, always ends with a '*', matched potential leftover dirs are
     *     looked up under the same parent
     * @return [Pair] of path representing the parent path at which to look for the potential leftover directories and
     *     the regex used to extract the version number out of the leftover directory matched against each file in the
     *     parent directory. But if the pattern is malformed, or the parent is resulting in an invalid path, it will
     *     return null.
     */
    private fun processPattern(pattern: String): Pair<Path, Regex>? {
        // The '*' must be the final character, and a pattern with no '*' is rejected here.
        if (pattern.lastIndexOf('*') != pattern.length - 1) {
            Logger.debug("Malformed directory pattern, expected the only * as the last character, but was $pattern")
            return null
        }
        // For "$DIR/JetBrainsClient*" this gives the parent "$DIR" and the filename
        // "JetBrainsClient".
        val patternAsPath = pattern.substring(0, pattern.length - 1).toPath()

        if (patternAsPath.name.isBlank()) {
            Logger.debug("Malformed directory pattern $pattern, no filename")
            return null
        }

        val parent = patternAsPath.parent?.toString()
        if (parent == null) {
            Logger.debug("Malformed directory pattern $pattern, no parent")
            return null
        }
        try {
            // Variable expansion may throw, and that is reported as a malformed pattern by
            // returning null.
            val path = PathWithVariables(parent).getExpanded()
            /**
             * Directories look like JetBrainsClient222.3769.2 for the filename JetBrainsClient.
             * The whole directory name must be the filename followed by the version, otherwise the directory is skipped.
             */
            val regex = (Pattern.quote(patternAsPath.name) + "([0-9.]+)").toRegex()
            return path to regex
        } catch (e: Exception) {
            Logger.debug(e, "Malformed directory pattern $pattern")
        }

        return null
    }
}
