/*
 * Title flow and optional progress model shown while an install runs.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.flow.StateFlow

data class InstallProgressViewState(
    val title: StateFlow<String>,
    val actionProgress: ActionProgressViewModel?,
)
