/*
 * Serializable install location carrying a full path alongside a separate display form.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
data class InstallLocationDto(
    val fullPath: String,
    val displayPath: String
)
