/*
 * Models the result of a pre-install check as a serializable sealed hierarchy, so receivers can
 * match exhaustively on its three cases.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.serialization.Serializable

@Serializable
sealed interface PreInstallCheckResultDto {
    @Serializable
    data object WillSucceedDto : PreInstallCheckResultDto

    /**
     * Both failure cases carry a localizable reason that explains the outcome.
     */
    @Serializable
    data class WillFailDto(val reason: LocalizableStringDto) : PreInstallCheckResultDto

    @Serializable
    data class MayFailDto(val reason: LocalizableStringDto) : PreInstallCheckResultDto
}
