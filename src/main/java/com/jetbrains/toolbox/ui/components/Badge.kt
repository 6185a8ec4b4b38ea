package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Equals the 19.sp line height of the default text style, so at default font scale one line of
 * text fills the badge with only horizontal padding.
 */
private val DefaultBadgeMinHeight = 19.dp

/**
 * Generic UI element for displaying short information.
 *
 * Use [InfoBadge] for badges with tooltip, or [BadgeText] for typical badge with text.
 *
 * @param contentColor The color of content inside the badge.
 * @param backgroundColor The background of the badge.
 * @param modifier The [Modifier] to be applied to this badge.
 * @param paddingValues The padding inside the badge, around it's content.
 * @param shape The [Shape] of the badge.
 * @param textStyle The [TextStyle] of the text in [content], optional if content is not a text.
 * @param content The content to display in the middle of the badge.
 */
@Composable
fun Badge(
  contentColor: Color,
  backgroundColor: Color,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = PaddingValues(horizontal = 0.75.unit),
  shape: Shape = BadgeShapes.default,
  textStyle: TextStyle = MaterialTheme.typography.body2.copy(
    fontWeight = FontWeight.Medium,
    lineHeight = 19.sp
  ),
  content: @Composable () -> Unit
) {
  // background comes before the size and padding modifiers, so it fills the whole box, padding
  // included. requiredSizeIn ignores the parent's constraints, so the badge never drops below
  // 4.unit by 19.dp.
  Box(
    modifier
      .background(backgroundColor, shape)
      .requiredSizeIn(
        minWidth = 4.unit,
        minHeight = DefaultBadgeMinHeight,
      )
      .padding(paddingValues),
    contentAlignment = Alignment.Center
  ) {
    // Content sees contentColor and textStyle through composition locals. A plain Text such as
    // BadgeText picks them up with no arguments.
    WithContentColor(
      contentColor,
      LocalTextStyle provides textStyle
    ) {
      content()
    }
  }
}

/**
 * A [Badge] with tooltip.
 *
 * @param contentColor The color of content inside the badge.
 * @param backgroundColor The background of the badge.
 * @param tooltipText The text to show up when hovering over the badge.
 * @param modifier The [Modifier] to be applied to this badge.
 * @param content The content to display in the middle of the badge.
 */
@Composable
fun InfoBadge(
  contentColor: Color,
  backgroundColor: Color,
  tooltipText: String,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit){
  TooltipArea(tooltipText) {
    // Only colors and modifier are forwarded. Padding, shape and text style keep Badge defaults.
    Badge(contentColor, backgroundColor, modifier = modifier, content = content)
  }
}

/**
 * Short text to use as the content of a [Badge], suitable in most situations.
 *
 * See [Badge] for more complex content.
 */
@Composable
fun BadgeText(text: String) {
  // No styling here. Color and style come from the enclosing Badge.
  Text(text)
}
