@file:JvmName("DtoMappers")
@file:JvmMultifileClass

package com.jetbrains.toolbox.agent.network.mappers

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.diskUsage.LeftoverTool

/**
 * Maps domain LeftoverTool to LeftoverToolDto
 *
 * @return a DTO representation of a leftover tool for disk usage reporting
 */
fun LeftoverTool.toDto() =
    LeftoverToolDto(
        toolId = toolId,
        displayName = displayName,
        version = version
    )

/**
 * Maps DTO LeftoverToolDto to domain LeftoverTool model
 *
 * @return a domain representation of a leftover tool for disk usage reporting
 */
fun LeftoverToolDto.toLeftoverTool() =
    LeftoverTool(
        toolId = toolId,
        displayName = displayName,
        version = version
    )
