package com.jetbrains.toolbox.viewmodel.progress

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes a progress-reporting action to the UI and lets the UI cancel it.
 */
interface ActionProgressViewModel {
    val value: StateFlow<Float>

    /**
     * Represents the state of the action progress
     */
    val state: StateFlow<ActionProgressViewState>

    /**
     * Requests cancellation; the title is passed along with the request.
     */
    fun cancel(title: LocalizableString)
}
