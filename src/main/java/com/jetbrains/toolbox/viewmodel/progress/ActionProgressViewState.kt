/*
 * Holds one localized snapshot of an action's progress; only the two cancel flags are readable
 * outside, yet every field still counts in equality.
 */
package com.jetbrains.toolbox.viewmodel.progress

import com.jetbrains.toolbox.common.Progress

data class ActionProgressViewState(
    private val title: String,
    private val type: Progress.ProgressType,
    private val totalSteps: Long,
    val isCancelable: Boolean,
    val isCanceled: Boolean,
    private val error: String?,
    private val isFinished: Boolean
)
