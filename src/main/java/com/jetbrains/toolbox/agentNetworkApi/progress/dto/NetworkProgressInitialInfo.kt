/*
 * Serializable description of a progress as first reported: numeric id, localizable title and
 * options.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress.dto

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.serialization.Serializable

@Serializable
data class NetworkProgressInitialInfo(
    val id: Int,
    val title: LocalizableStringDto,
    val type: ProgressTypeDto = ProgressTypeDto.NORMAL,
    val cancelable: Boolean = true,
    val totalSteps: Long = 1,
)
