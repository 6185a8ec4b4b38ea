/*
 * Picks the update button's tooltip from focus and update readiness: either a hotkey hint naming
 * the update or the item's localized tooltip text.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.navigation.UpdateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.Tooltip

internal class UpdateButtonTooltip(
    private val updateItem: InstalledToolViewState.UpdateItem,
    private val i18n: I18n,
    private val isFocused: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Show the hotkey hint only when the tool is focused and the update can be applied
        if (isFocused.value && updateItem.isReadyToApply) {
            // Pairs the update's display name with the UpdateSelectedTool hotkey.
            HotkeyTooltip(
                updateItem.displayName,
                UpdateSelectedTool
            )
        } else {
            // Used when unfocused or not ready, for example when focused while the update still
            // cannot be applied.
            Tooltip(updateItem.buttonTooltip.localize(i18n))
        }
    }
}
