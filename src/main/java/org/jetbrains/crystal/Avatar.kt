package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.monospaceFontFamily

/**
 * The default size of an avatar
 */
private val DefaultAvatarSize: Dp = 6.unit

/**
 * Avatar component with initials and gradient background
 *
 * @param name Name to create initials from
 * @param modifier Modifier to apply to the avatar
 * @param seed Seed to pick gradient from the palette
 * @param customTextColor Custom text color for avatar initials
 * @param size Size of the avatar
 * @param shape Shape of the avatar
 * @param disabled Whether the avatar should be disabled
 * @param fontFamily Custom monospace font family for avatar initials
 */
@Composable
public fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    seed: String? = name,
    fontFamily: FontFamily? = monospaceFontFamily,
    customTextColor: Color? = null,
    size: Dp = DefaultAvatarSize,
    shape: Shape = roundShape,
    disabled: Boolean = false,
) {
    // A disabled avatar uses the same color for both ends, so the background is a flat fill with
    // no gradient.
    val (from, to) = if (disabled) {
        CrystalPalette.General.primaryBackground.let { it to it }
    } else {
        AvatarPalette.gradient(seed)
    }

    val initials = Avatars.initials(name)
    // A custom text color wins even when the avatar is disabled.
    val textColor = customTextColor ?: if (disabled) {
        CrystalPalette.General.border.current
    } else {
        CrystalPalette.Grays.white100
    }

    // Infinite offsets resolve to the drawing area's width or height, so the gradient runs from
    // the bottom-left corner to the top-right corner.
    val gradient = Brush.linearGradient(
        colors = listOf(from.current, to.current),
        start = Offset(0f, Float.POSITIVE_INFINITY),
        end = Offset(Float.POSITIVE_INFINITY, 0f)
    )

    // The size is the key, so a new size resets any shrinking. For example, 42 dp starts at 24 sp.
    var fontSize by remember(size) { mutableStateOf((size.value / 1.75f).sp) }

    Box(
        modifier = modifier.background(gradient, shape = shape)
            .requiredSize(size),
        contentAlignment = Alignment.Center
    ) {
        // With wrapping off and one line, long initials overflow the width instead of breaking,
        // which the layout callback can detect.
        Text(
            text = initials,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            onTextLayout = {
                // Shrink the initials until they fit the avatar width
                if (it.didOverflowWidth) {
                    // Each overflow cuts the size by 10% and triggers another layout, repeating
                    // until the text fits.
                    fontSize *= 0.9
                }
            },
            style = TextStyle(
                color = textColor,
                fontSize = fontSize,
                fontWeight = FontWeight.Normal,
                fontFamily = fontFamily,
                letterSpacing = (-0.14).sp,
                lineHeight = fontSize
            )
        )
    }
}
