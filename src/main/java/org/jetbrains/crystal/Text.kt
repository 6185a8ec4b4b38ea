package org.jetbrains.crystal

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The text colours of the theme, read for the current light or dark mode.
 */
object TextColor {
    val Primary: Color @Composable get() = CrystalPalette.General.primaryText.current
    val Secondary: Color @Composable get() = CrystalPalette.General.secondaryText.current
    val Tertiary: Color @Composable get() = CrystalPalette.General.tertiaryText.current
}

/**
 * Text in the surrounding text style; an unspecified [color] takes the style's colour, else the
 * surrounding content colour at the content alpha.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    androidx.compose.material.Text(
        text = text,
        modifier = modifier,
        color = color,
        style = style,
        maxLines = maxLines,
        overflow = overflow,
    )
}
