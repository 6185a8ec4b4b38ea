/*
 * Supplies the default menu, tooltip and link styles as composition locals, each built lazily from
 * shared palette and light/dark theme colors when no provider overrides it. Components read them
 * through .current inside composition.
 */
package org.jetbrains.crystal.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.text.style.TextDecoration
import org.jetbrains.crystal.geometry.unit

val LocalMenuStyle = compositionLocalOf {
    // Item padding is larger than the container padding, and the unsafe pair uses status reds for
    // destructive items.
    MenuStyle(
        backgroundColor = CrystalPalette.General.popupBackground,
        indicationColor = CrystalPalette.General.dropdownHover,
        contentColor = ThemeColor(CrystalLightTheme.onBackground, CrystalDarkTheme.onBackground),
        cornerRadius = 1.unit,
        paddingValues = PaddingValues(horizontal = 1.25.unit, vertical = 0.25.unit),
        itemPaddingValues = PaddingValues(horizontal = 1.5.unit, vertical = 1.unit),
        separatorColor = CrystalPalette.General.popupSeparator,
        separatorPadding = PaddingValues(horizontal = 0.unit, vertical = 0.75.unit),
        unsafeIndicationColor = CrystalPalette.Statuses.red20,
        unsafeContentColor = CrystalPalette.Statuses.red
    )
}

val LocalTooltipStyle = compositionLocalOf {
    // Tooltip corners are a quarter unit, well below the menu's full unit.
    TooltipStyle(
        backgroundColor = CrystalPalette.General.popupBackground,
        contentColor = ThemeColor(CrystalLightTheme.onBackground, CrystalDarkTheme.onBackground),
        borderColor = CrystalPalette.General.popupBorder,
        cornerRadius = 0.25.unit,
        paddingValues = PaddingValues(horizontal = 1.unit, vertical = 0.75.unit)
    )
}

val LocalLinkStyle = compositionLocalOf {
    // Arguments are positional, so they bind by LinkStyle's parameter order; no underline is
    // applied.
    LinkStyle(
        CrystalPalette.Blues.secondaryAccent,
        CrystalPalette.Blues.secondaryAccentHover,
        TextDecoration.None
    )
}
