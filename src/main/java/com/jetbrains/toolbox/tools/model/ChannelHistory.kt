/*
 * Serializable record of a channel's builds, tool builds, install source and install time.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of them;
 * the install time then falls back to Instant.DISTANT_PAST.
 */
@Serializable
data class ChannelHistory(
    val builds: List<BuildNumber> = listOf(),
    val toolBuilds: List<ToolBuild> = listOf(),
    val source: InstallSource = InstallSource.Unknown,
    val installedAt: Instant = Instant.DISTANT_PAST
) {
    object Factory
}
