/*
 * Draws rounded, full-width panels whose background comes from the island colour in a composition
 * local and animates when that colour changes. Island builds one Box whose modifier chain adds an
 * optional border, then the background, then padding. SectionIsland is Island with larger vertical
 * padding and otherwise Island's defaults.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

val islandCornerRadius = getUnit(1.25)
val islandShape = RoundedCornerShape(islandCornerRadius)
private val IslandBorderWidth = 1.dp

private val DefaultIslandPadding = PaddingValues(getUnit(1))
private val SectionIslandPadding = PaddingValues(horizontal = getUnit(1), vertical = getUnit(1.5))

/**
 * Used when no provider above sets a colour; Island reads the Color through the ThemeColor's
 * `current` property.
 */
val LocalIslandColor = compositionLocalOf<ThemeColor> { CrystalPalette.General.islandBackground }

@Composable
fun Island(
    modifier: Modifier = Modifier,
    padding: PaddingValues = DefaultIslandPadding,
    contentAlignment: Alignment = Alignment.TopStart,
    shape: RoundedCornerShape = islandShape,
    borderColor: Color = Color.Unspecified,
    content: @Composable BoxScope.() -> Unit,
) {
    // Passing the target through animateColorAsState fades to a new island colour with
    // defaultTween instead of switching at once.
    val animatedIslandColor by animateColorAsState(
        LocalIslandColor.current.current,
        defaultTween()
    )

    // Padding follows background in the chain, so the fill covers the padded area and only the
    // content is inset.
    Box(
        modifier = modifier
            .run {
                // The default Color.Unspecified means no border, and the modifier is then passed
                // on unchanged.
                if (borderColor != Color.Unspecified) {
                    this.border(IslandBorderWidth, borderColor, shape)
                } else {
                    this
                }
            }
            .background(animatedIslandColor, shape)
            .padding(padding)
            .fillMaxWidth(),
        contentAlignment = contentAlignment
    ) {
        content()
    }
}

@Composable
fun SectionIsland(
    modifier: Modifier = Modifier,
    padding: PaddingValues = SectionIslandPadding,
    content: @Composable () -> Unit,
) {
    // The caller's padding replaces the default; alignment, shape and border keep Island's
    // defaults of top-start, islandShape and none.
    Island(modifier, padding) {
        content()
    }
}
