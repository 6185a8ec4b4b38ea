/*
 * Adapts the local tool-build query interface onto a remote query service. Each query converts the
 * caller's search rules into DTOs, sends them to the service as a set, and maps the returned
 * descriptor DTOs back into local descriptors. Both conversions are private top-level extensions
 * shared by every query method, and the class holds no state beyond the injected service.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.BuildNumberRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ProductCodeRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UniversalIntellijToolBuildDescriptorDto
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.ToolSearchRule
import com.jetbrains.toolbox.tools.UniversalIntellijToolBuildDescriptor

internal class RemoteIntellijToolBuildQuery(private val intellijToolBuildQueryService: IntellijToolBuildQueryService) :
    IntellijToolBuildQuery {

    override suspend fun findInstalledTools(
        rules: Set<ToolSearchRule>,
    ): List<UniversalIntellijToolBuildDescriptor> {
        return intellijToolBuildQueryService.findInstalledTools(rules.map { it.toDto() }.toSet())
            .map { it.toUniversalIdeaToolBuildDescriptor() }
    }

    override suspend fun findAvailableTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> {
        return intellijToolBuildQueryService.findAvailableTools(rules.map { it.toDto() }.toSet())
            .map { it.toUniversalIdeaToolBuildDescriptor() }
    }

    /**
     * This method has no override modifier, so it is not part of the implemented interface and can
     * only be called through this concrete class type. A null result from the service stays null,
     * because the safe call skips the mapping.
     */
    suspend fun findLatestInstalledTool(rules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor? {
        return intellijToolBuildQueryService.findLatestInstalledTool(rules.map { it.toDto() }.toSet())
            ?.toUniversalIdeaToolBuildDescriptor()
    }

    override suspend fun findLatestAvailableTool(rules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor? {
        return intellijToolBuildQueryService.findLatestAvailableTool(rules.map { it.toDto() }.toSet())
            ?.toUniversalIdeaToolBuildDescriptor()
    }
}

private fun ToolSearchRule.toDto(): ToolSearchRuleDto {
    // This when has no else branch, so it only compiles while ToolSearchRule is limited to these
    // two subtypes. Adding another subtype breaks compilation here until a matching DTO branch is
    // added.
    return when (this) {
        is BuildNumberRule -> BuildNumberRuleDto(pattern, componentIndex)
        is ProductCodeRule -> ProductCodeRuleDto(pattern)
    }
}

/**
 * Copies the four fields one for one without changing their values.
 */
private fun UniversalIntellijToolBuildDescriptorDto.toUniversalIdeaToolBuildDescriptor(): UniversalIntellijToolBuildDescriptor {
    return UniversalIntellijToolBuildDescriptor(
        type = type,
        productCode = productCode,
        versionName = versionName,
        buildNumber = buildNumber,
    )
}
