/*
 * Pairs a light and a dark color and picks one from the active Material theme's isLight flag
 * during composition.
 */
package org.jetbrains.crystal.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

data class ThemeColor(val light: Color, val dark: Color = light) {
    val current: Color
        @Composable @JvmName("getCurrent") get() = if (MaterialTheme.colors.isLight) light else dark
}
