package org.jetbrains.crystal.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

/**
 * Dropdown / context menu styling knobs.
 *
 * Fields prefixed with `unsafe` are used for destructive / error items.
 */
data class MenuStyle(
    val backgroundColor: ThemeColor,
    val indicationColor: ThemeColor,
    val contentColor: ThemeColor,
    val cornerRadius: Dp,
    val paddingValues: PaddingValues,
    val itemPaddingValues: PaddingValues,
    val separatorColor: ThemeColor,
    val separatorPadding: PaddingValues,
    val unsafeIndicationColor: ThemeColor,
    val unsafeContentColor: ThemeColor
)
