/*
 * Holds an immutable snapshot of a task's progress: its title, display type, step count, cancel
 * and finish flags, and an optional error.
 */
package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress.ProgressType

data class ProgressState(
    val title: LocalizableString,
    val type: ProgressType = ProgressType.NORMAL,
    val totalSteps: Long,
    val isCancelable: Boolean = true,
    val isCanceled: Boolean = false,
    val error: LocalizableString? = null,
    val isFinished: Boolean = false,
)
