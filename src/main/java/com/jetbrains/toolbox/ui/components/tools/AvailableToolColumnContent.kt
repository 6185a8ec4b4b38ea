/*
 * Lays out an available tool's column: a flow row holding the title and badges, then an optional
 * description in secondary text styling. The isNew, licensed and fallback flags only affect the
 * badge slot.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
internal fun ColumnScope.AvailableToolColumn(
    availableTool: AvailableToolViewState,
    i18n: I18n,
    isNew: Boolean,
    licensed: Boolean,
    fallback: Boolean,
) {
    // Each slot factory returns content that is called at once with the argument ToolTitleFlowRow
    // passes to that slot.
    ToolTitleFlowRow(title = {
        AvailableToolTitleContent(availableTool, i18n)(it)
    }, badges = {
        AvailableToolBadgesContent(
            isNew = isNew,
            licensed = licensed,
            fallback = fallback,
            availableTool = availableTool,
        )(it)
    })

    // An empty description emits nothing, so no styled block is left under the title.
    if (availableTool.description.isNotEmpty()) {
        // The secondary text colour and the body2 style from LocalTextStyle apply to all of the
        // description content inside this block.
        WithContentColor(CrystalPalette.General.secondaryText,
            LocalTextStyle provides MaterialTheme.typography.body2) {
            AvailableToolDescriptionContent(availableTool)()
        }
    }
}
