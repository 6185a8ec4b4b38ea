/*
 * Draws a primary "Update" button inside a tooltip area, enabled only while the update item is
 * ready to apply; the default tooltip shows the item's display name.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Tooltip

@Composable
fun UpdateButton(
    updateItem: InstalledToolViewState.UpdateItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tooltip: @Composable () -> Unit = { Tooltip(updateItem.displayName) }
) {
    val i18n = LocalI18n.current

    // A tooltip passed in by the caller replaces the display-name default.
    TooltipArea(tooltip) {
        Button(
            text = i18n.tr("Update"),
            enabled = updateItem.isReadyToApply,
            primary = true,
            modifier = modifier,
            onClick = onClick
        )
    }
}
