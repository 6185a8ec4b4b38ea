/*
 * Settings payload for kotlinx serialization; a missing services field becomes empty.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseV1SettingsResponse(
    val tools: List<ToolV1>,
    val services: List<ServiceV2> = emptyList(),
)
