package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * Sealed, so every implementation must live in this module and be serializable.
 */
@Serializable
sealed interface EphemeralTool {
    val toolId: ApplicationType
    val toolName: String
    val versionName: String
    val buildNumber: String
    val ordinalBuildNumber: String?
    val extensions: List<ToolExtension>
    val icon: String?

    companion object
}
