package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto

/**
 * The T : Any bound keeps the converted value non-null; value and isLocked are passed through
 * unchanged.
 */
fun <T : Any> LockableValueDto<T>.toLockableValue(): LockableValue<T> {
    return LockableValue(value, isLocked)
}
