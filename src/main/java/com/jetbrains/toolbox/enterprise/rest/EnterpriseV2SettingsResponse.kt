package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data structure for the v2 endpoint response.
 */
@Serializable
data class EnterpriseV2SettingsResponse(
    val tools: List<ToolV2>,
    @SerialName("autoinstalledTools")
    val autoInstalledTools: List<AutoInstalledToolV2> = emptyList(),
    val services: List<ServiceV2> = emptyList()
)
