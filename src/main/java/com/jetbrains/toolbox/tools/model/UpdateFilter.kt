package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import kotlinx.serialization.Serializable

/**
 * Which builds a channel updates to: versions of [quality] or a more stable one (a lower order),
 * only of the [version] major version when locked to it, never a [skipped] build, and only [build]
 * when pinned to one. [failedUpdate] remembers the last update that failed.
 */
@Serializable
data class UpdateFilter(
    val quality: ApplicationQuality = DefaultApplicationQuality,
    val version: ApplicationMajorVersion? = null,
    val build: BuildNumber? = null,
    val skipped: List<BuildNumber> = emptyList(),
    val failedUpdate: FailedUpdate? = null,
) {
    fun versionFilter(available: AvailableVersion): Boolean =
        available.quality.order <= quality.order && (version == null || available.majorVersion == version)

    fun defaultBuildFilter(available: AvailableBuild): Boolean =
        available.id !in skipped && (build == null || available.id == build)

    fun skippedBuildFilter(available: AvailableBuild): Boolean = available.id in skipped
}
