package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

/**
 * A setting's value with whether the organisation locked it.
 */
@Serializable
data class LockableValueDto<T : Any>(val value: T, val isLocked: Boolean)
