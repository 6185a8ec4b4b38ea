/*
 * Describes a cancelable task that exposes its ProgressState and a numeric progress value as state
 * flows.
 */
package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString

import kotlinx.coroutines.flow.StateFlow

interface Progress {
    val state: StateFlow<ProgressState>
    val value: StateFlow<Float>

    fun cancel(reason: LocalizableString)

    enum class ProgressType {
        NORMAL,
        INDETERMINATE,
        HIDDEN,
    }
}
