/*
 * Sealed, serializable base for tool search rules; its body declares no subtypes.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolSearchRuleDto {


}
