/*
 * Pairs a version with its builds for serialization and picks the build with the highest id.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionWithBuilds(
    val version: AvailableVersion,
    val builds: List<AvailableBuild>
) {
    /**
     * Throws when builds is empty, since maxByOrNull then returns null and the !! fails.
     */
    val latestBuild: AvailableBuild
        get() = builds.maxByOrNull { it.id }!!

    object Factory
}
