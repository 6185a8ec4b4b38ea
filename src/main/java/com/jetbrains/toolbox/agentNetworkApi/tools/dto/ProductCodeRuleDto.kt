/*
 * A serializable tool search rule that holds only a product-code pattern string.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProductCodeRuleDto(val pattern: String) : ToolSearchRuleDto
