/*
 * Serializable payload splitting enterprise settings into disabled and not-disabled lists, each
 * empty when missing from input.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import kotlinx.serialization.Serializable

@Serializable
data class DisabledPluginOptionsV2(
    val disabled: List<EnterpriseSetting> = listOf(),
    val notDisabled: List<EnterpriseSetting> = listOf(),
)
