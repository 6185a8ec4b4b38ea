/*
 * Closed set of progress states: InProgress carries a title, an optional progress value and a
 * cancelable flag, and Finished is a single object.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress

sealed interface ProgressNotification {
    data class InProgress(
        val title: LocalizableString,
        val progress: Progress?,
        val isCancelable: Boolean
    ) : ProgressNotification

    data object Finished : ProgressNotification
}
