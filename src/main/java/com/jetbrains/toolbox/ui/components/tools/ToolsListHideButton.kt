/*
 * Wraps the available-tools title in a BoxWithHotkey bound to the HideAvailableTools hotkey, which
 * runs hideAvailableTools when triggered and shows a tooltip that depends on current visibility.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.ui.navigation.HideAvailableTools as hideAvailableToolsHotkey
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.BoxWithHotkey

internal class ToolsListHideButton(
    private val i18n: I18n,
    private val hideAvailableTools: () -> Unit,
    private val finalAvailableToolsVisibility: State<Boolean>,
    private val toolsListViewModel: ToolsListViewModel,
    private val internalSettings: InternalSettings
) {
    @Composable
    operator fun invoke() {
        // Reading the visibility State here makes the tooltip switch wording on recomposition:
        // true means the list is shown, so it offers hiding, and false offers showing.
        BoxWithHotkey(
            hotkey = hideAvailableToolsHotkey,
            tooltip = if (finalAvailableToolsVisibility.value)
                i18n.tr("Hide available tools")
            else
                i18n.tr("Show available tools"),
            action = hideAvailableTools
        ) {
            // A new title object is built on each recomposition and invoked at once; it keeps no
            // state of its own.
            ToolsListAvailableToolsTitle(
                toolsListViewModel = toolsListViewModel,
                internalSettings = internalSettings,
                i18n = i18n
            )()
        }
    }
}
