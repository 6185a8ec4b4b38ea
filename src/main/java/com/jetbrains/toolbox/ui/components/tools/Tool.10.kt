package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

// Draws an installed tool's notice as a tooltipped icon and message row,
// tinted by the notice level.
@Composable
private fun ToolNotice(notice: InstalledToolViewState.Notice) {
    // Both when expressions have no else branch, so a new notice level fails to compile until it
    // gets an icon here and a tint below.
    val icon = when (notice.level) {
        InstalledToolViewState.Notice.Level.Warning -> GenericImageKeys.warning
        InstalledToolViewState.Notice.Level.Error -> GenericImageKeys.error
    }
    val tintColor = when (notice.level) {
        InstalledToolViewState.Notice.Level.Warning -> CrystalPalette.Statuses.yellow.current
        InstalledToolViewState.Notice.Level.Error -> CrystalPalette.Statuses.red.current
    }
    // The tooltip wraps the whole row, so hovering the icon or the message shows it.
    TooltipArea(notice.tooltip) {
        // Top alignment keeps the icon level with the first line when the message wraps.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Icon(icon, size = 1.75.unit, stroke = tintColor)

            Spacer(Modifier.width(0.5.unit))

            SecondaryText(notice.message)
        }
    }
}
