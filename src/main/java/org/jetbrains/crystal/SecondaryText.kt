/*
 * Wraps the material Text composable, defaulting color to the palette's secondary text color and
 * style to the ambient text style.
 */
package org.jetbrains.crystal

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun SecondaryText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = CrystalPalette.General.secondaryText.current,
    style: TextStyle = LocalTextStyle.current,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    // Arguments pass through unchanged; maxLines defaults to Int.MAX_VALUE, so text wraps without
    // a line limit unless a caller sets one.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines,
        style = style
    )
}
