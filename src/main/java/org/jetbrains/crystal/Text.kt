package org.jetbrains.crystal

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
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
 * Text in the surrounding content colour and alpha and the surrounding text style, unless [color]
 * or [style] say otherwise.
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
    val finalColor = if (color != Color.Unspecified) color else LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
    androidx.compose.material.Text(
        text = text,
        modifier = modifier,
        color = finalColor,
        style = style,
        maxLines = maxLines,
        overflow = overflow,
    )
}
