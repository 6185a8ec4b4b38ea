package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * The part of a remote tool's settings that lists show.
 */
@Serializable
data class CompactToolSettingsDto(val customName: String?)
