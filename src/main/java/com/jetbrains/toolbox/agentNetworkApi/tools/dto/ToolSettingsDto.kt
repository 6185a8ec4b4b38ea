package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto
import kotlinx.serialization.Serializable

/**
 * The settings of one remote tool as the agent sends them.
 */
@Serializable
data class ToolSettingsDto(
    val title: String,
    val installUpdateAutomatically: LockableValueDto<Boolean>,
    val customName: String?,
    val updateToOptions: List<UpdateOptionDto>,
    val selectedUpdateToOption: Int?,
    val keepUsingVersionToggle: Boolean?,
    val keepUsingVersionName: String?,
    val installLocation: InstallLocationDto,
    val intelliJOptions: IntelliJOptionsDto?,
)
