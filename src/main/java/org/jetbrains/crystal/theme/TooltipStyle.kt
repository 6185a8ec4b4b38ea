/*
 * Holds the colors, corner radius and padding a tooltip is drawn with; only the border color may
 * be null.
 */
package org.jetbrains.crystal.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

data class TooltipStyle(
    val backgroundColor: ThemeColor,
    val contentColor: ThemeColor,
    val borderColor: ThemeColor?,
    val cornerRadius: Dp,
    val paddingValues: PaddingValues,
)
