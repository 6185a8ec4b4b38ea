package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.impl.release
import com.jetbrains.toolbox.viewmodel.tools.impl.toContentMode
import kotlinx.coroutines.flow.StateFlow

/**
 * Builds a view state with no counterpart: the current counterpart is empty, there are no options
 * or selection callback, and the status is NotNeeded.
 */
fun ToolDescription.toViewState(
    i18n: StateFlow<I18n>
): InstalledToolViewState.ToolDescriptionViewState {
    val release = release()
    return InstalledToolViewState.ToolDescriptionViewState(
        contentMode = toContentMode(i18n),
        toolVersion = release.getFormattedVersion(false),
        currentCounterpart = "",
        counterpartOptions = null,
        onCounterpartSelected = null,
        localCounterpartStatus = InstalledToolViewState.LocalCounterpartStatus.NotNeeded
    )
}
