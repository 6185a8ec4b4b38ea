package com.jetbrains.toolbox.agentNetworkApi.progress.dto

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.serialization.Serializable

/**
 * A serializable progress state that can be used as a payload for network
 * transmission.
 */
@Serializable
public data class NetworkProgressState(
    val title: LocalizableStringDto,
    val type: ProgressTypeDto = ProgressTypeDto.NORMAL,
    val totalSteps: Long,

    val isCancelable: Boolean = true,
    val isCanceled: Boolean = false,
    val error: LocalizableStringDto? = null,
    val isFinished: Boolean = false,
)
