/*
 * Turns the palette into the two Material Colors sets and installs one of them for a subtree. The
 * fixed sets take each entry's light or dark pick directly. The composable reads .current values
 * only after MaterialTheme is in place, and then provides the content and selection colours over
 * it. The dark surface is a literal colour rather than a palette entry.
 */
package org.jetbrains.crystal.theme

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.Colors
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Light theme: dark navy text on a light grey window and white surfaces, blue accent.
 */
val CrystalLightTheme: Colors = lightColors(
    primary = CrystalPalette.Blues.primaryAccent.light,
    primaryVariant = CrystalPalette.Blues.secondaryAccent.light,
    secondary = CrystalPalette.Blues.secondaryAccent.light,
    secondaryVariant = CrystalPalette.Blues.secondaryAccent.light,
    background = CrystalPalette.General.windowBackground.light,
    surface = CrystalPalette.Grays.white100,
    error = CrystalPalette.Statuses.red.light,
    onPrimary = CrystalPalette.Grays.white100,
    onSecondary = CrystalPalette.Grays.white100,
    onBackground = CrystalPalette.General.primaryText.light,
    onSurface = CrystalPalette.General.primaryText.light,
    onError = CrystalPalette.Grays.white100,
)

/**
 * Dark theme: light text on a dark grey window and near-black surfaces, brighter blue accent.
 */
val CrystalDarkTheme: Colors = darkColors(
    primary = CrystalPalette.Blues.primaryAccent.dark,
    primaryVariant = CrystalPalette.Blues.secondaryAccent.dark,
    secondary = CrystalPalette.Blues.secondaryAccent.dark,
    secondaryVariant = CrystalPalette.Blues.secondaryAccent.dark,
    background = CrystalPalette.General.windowBackground.dark,
    surface = Color(0xFF1E2026),
    error = CrystalPalette.Statuses.red.dark,
    onPrimary = CrystalPalette.Grays.white100,
    onSecondary = CrystalPalette.Grays.white100,
    onBackground = CrystalPalette.General.primaryText.dark,
    onSurface = CrystalPalette.General.primaryText.dark,
    onError = CrystalPalette.Grays.white100,
)

/**
 * The library's theme: colours for [isDark], the Inter typography, and text in the primary text
 * colour with accent-tinted selection.
 */
@Composable
fun CrystalTheme(isDark: Boolean, content: @Composable () -> Unit) {
    // isDark only picks between the two prebuilt sets; darkColors and lightColors set
    // Colors.isLight to match.
    MaterialTheme(
        colors = if (isDark) CrystalDarkTheme else CrystalLightTheme,
        typography = DefaultTypography,
    ) {
        // One accent serves both parts of TextSelectionColors: full strength for the handles, and
        // 30% alpha for the highlight behind selected text.
        val accent = CrystalPalette.Blues.primaryAccent.current
        // These are provided inside MaterialTheme, so they override its defaults for the content.
        // Text or icons with no explicit colour get the primary text colour until a Material
        // Surface below provides its own content colour.
        CompositionLocalProvider(
            LocalContentColor provides CrystalPalette.General.primaryText.current,
            LocalTextSelectionColors provides TextSelectionColors(accent, accent.copy(alpha = 0.3f)),
            content = content,
        )
    }
}
