/*
 * Serializable enum of two application modes, encoded by constant name.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
enum class IntelliJAppModeDto {
    Default,
    RemoteDev
}
