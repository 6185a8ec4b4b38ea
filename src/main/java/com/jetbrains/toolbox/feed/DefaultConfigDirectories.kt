package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the default system, config, log and plugins directories.
 */
@Serializable
data class DefaultConfigDirectories(
    @SerialName("idea.system.path") val system: PathWithVariables = PathWithVariables(""),
    @SerialName("idea.config.path") val config: PathWithVariables = PathWithVariables(""),
    @SerialName("idea.log.path") val logs: PathWithVariables = PathWithVariables(""),
    @SerialName("idea.plugins.path") val plugins: PathWithVariables = PathWithVariables("")
)
