package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * Filter rule based on build number
 *
 * @property pattern Pattern the build number is matched against
 * @property componentIndex Index of the build number component the rule applies to
 */
@Serializable
data class BuildNumberRuleDto(val pattern: String, val componentIndex: Int) : ToolSearchRuleDto
