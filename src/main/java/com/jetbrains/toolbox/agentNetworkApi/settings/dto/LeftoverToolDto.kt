/*
 * Serializable record identifying a leftover tool by application type, display name and version.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class LeftoverToolDto(
    val toolId: ApplicationType,
    val displayName: String,
    val version: String,
)
