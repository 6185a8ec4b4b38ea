package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class ToolWithVersions(val tool: AvailableTool, val versions: List<VersionWithBuilds>,
    val patches: Set<ToolPatch>) {

    /**
     * Maps patches by their 'from' build number for quick lookup
     */
    val patchesGroupedByFrom by lazy { this.patches.groupBy { it.buildNumberFrom } }

    /**
     * Returns the stable version - the newest build of the most stable version.
     */
    val stableVersionWithBuilds: VersionWithBuilds by lazy {
        // Lower quality order means more stable. Throws NoSuchElementException when versions is
        // empty.
        val stableOrder = this.versions.minOf { it.version.quality.order }
        // The !! cannot fail, because at least one version has the minimum order. Ties go to the
        // highest latest build id.
        this.versions.filter { it.version.quality.order == stableOrder }.maxByOrNull { it.latestBuild.id }!!
    }

    val stableToolBuild: ToolBuild by lazy {
        ToolBuild(tool, stableVersionWithBuilds.version, stableVersionWithBuilds.latestBuild)
    }

    fun asToolBuildSequence(): Sequence<ToolBuild> {
        return versions.asSequence().flatMap { versionWithBuilds ->
            versionWithBuilds.builds.asSequence()
                .map { buildWithFiles -> ToolBuild(tool, versionWithBuilds.version, buildWithFiles) }
        }
    }

    object Factory
}
