/*
 * Serializable progress kinds; NetworkProgressState's type field defaults to NORMAL.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress.dto

import kotlinx.serialization.Serializable

@Serializable
public enum class ProgressTypeDto {
    NORMAL,
    INDETERMINATE,
    HIDDEN,
}
