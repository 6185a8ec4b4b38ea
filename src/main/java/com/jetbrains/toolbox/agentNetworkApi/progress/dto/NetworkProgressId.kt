/*
 * Serializable value type wrapping a progress identifier as a single string.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress.dto

import kotlinx.serialization.Serializable

@Serializable
data class NetworkProgressId(val id: String)
