/*
 * Holds a snapshot of available tools, keyed by application type, and finds or filters their
 * builds. Each lookup goes from a map entry to its versions and then to each version's builds.
 * Every match is returned as a ToolBuild holding the tool, the version and the build.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * All available tools and their versions.
 */
@Serializable
data class AvailableTools(
    val tools: Map<ApplicationType, ToolWithVersions>,
    val fromTbe: Boolean,
    @Serializable(with = InstantIso8601Serializer::class)
    val updatedAt: Instant,
) {
    /**
     * Returns null if the tool is absent, if no version has this name, or if that version lacks
     * the build. Only the first version with the given name is searched.
     */
    fun get(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber,
    ): ToolBuild? {
        val toolWithVersions = tools[toolId] ?: return null
        val versionWithBuilds = toolWithVersions.versions.firstOrNull { it.version.name == versionName } ?: return null
        return versionWithBuilds.builds
            .find { it.id == buildNumber }
            ?.let { ToolBuild(tool = toolWithVersions.tool, version = versionWithBuilds.version, build = it) }
    }

    /**
     * Versions are scanned in list order, so if two versions hold the same build number, the
     * earlier one is returned.
     */
    fun get(
        toolId: ApplicationType,
        buildNumber: BuildNumber,
    ): ToolBuild? {
        val toolWithVersions = tools[toolId] ?: return null

        for (version in toolWithVersions.versions) {
            val build = version.builds.find { it.id == buildNumber }
            if (build != null) {
                return ToolBuild(
                    tool = toolWithVersions.tool,
                    version = version.version,
                    build = build,
                )
            }
        }
        return null
    }

    /**
     * Collects the builds of the tool, or of tools superseding it,
     * whose version matches [versionFilter] and which match [buildFilter].
     * @return the matching builds, empty if none were found
     */
    fun filter(
        toolId: ApplicationType,
        versionFilter: (AvailableVersion) -> Boolean,
        buildFilter: (AvailableBuild) -> Boolean,
    ): Set<ToolBuild> {
        // Unlike get, this also takes entries whose tool supersedes toolId, so builds may come
        // from several map entries. toHashSet drops results that are equal under ToolBuild's
        // equality.
        return tools.values.filter { it.tool.applicationType == toolId || it.tool.supersedes.any { it.id == toolId } }
            .flatMap { toolWithVersions ->
                toolWithVersions.versions
                    .filter { versionFilter.invoke(it.version) }
                    .flatMap { version ->
                        version.builds
                            .filter { build -> buildFilter.invoke(build) }
                            .map { build -> ToolBuild(toolWithVersions.tool, version.version, build) }
                    }
            }.toHashSet()
    }

    companion object {
        /**
         * Has no tools and is timestamped DISTANT_PAST, so any real snapshot's updatedAt is later
         * than this one.
         */
        val empty: AvailableTools = AvailableTools(mapOf(), false, Instant.DISTANT_PAST)
    }

    object Factory
}
