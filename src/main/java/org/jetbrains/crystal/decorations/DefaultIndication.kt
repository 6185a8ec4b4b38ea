/*
 * Builds the default indication factory from a theme color and a corner radius, and keeps it
 * across recompositions.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

private val DefaultIndicationColor = CrystalPalette.General.hover
val DefaultIndicationCornerRadius = 0.5.unit

@Composable
fun rememberDefaultIndication(
    cornerRadius: Dp = DefaultIndicationCornerRadius,
    backgroundColor: ThemeColor = DefaultIndicationColor
): DefaultIndicationFactory {
    // The color is resolved here so that remember is keyed on the concrete Color.
    val currentBackgroundColor = backgroundColor.current
    // A new factory is made only when the resolved color or the radius changes.
    return remember(currentBackgroundColor, cornerRadius) {
        DefaultIndicationFactory(currentBackgroundColor, cornerRadius)
    }
}
