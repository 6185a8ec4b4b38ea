/*
 * Builds hover tooltips on top of the Compose foundation TooltipArea. RichTooltip draws the styled
 * box from LocalTooltipStyle around any content, and Tooltip puts plain text into that box. The
 * text-based TooltipArea feeds Tooltip into the lambda-based overload's foundation counterpart,
 * which shows the tooltip while the pointer hovers over the content.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.theme.TooltipStyle
import org.jetbrains.crystal.theme.WithContentColor

val DefaultTooltipMaxWidth: Dp = 330.dp

/**
 * Anchors the tooltip at the pointer position, shifted down by 2.unit and not shifted
 * horizontally.
 */
val defaultTooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.unit, 2.unit))

@Composable
fun RichTooltip(
  maxWidth: Dp = DefaultTooltipMaxWidth,
  textStyle: TextStyle = MaterialTheme.typography.body1,
  content: @Composable () -> Unit
) {
  // The colors, corner radius and padding all come from the nearest provided TooltipStyle, so
  // callers restyle tooltips by providing a different LocalTooltipStyle.
  val tooltipStyle: TooltipStyle = LocalTooltipStyle.current
  WithContentColor(
    tooltipStyle.contentColor,
    LocalTextStyle provides textStyle
  ) {
    val shape = RoundedCornerShape(tooltipStyle.cornerRadius)
    val tooltipModifier = Modifier
      .shadow(0.5.unit, shape)
      .background(tooltipStyle.backgroundColor.current, shape)
    val borderColor = tooltipStyle.borderColor
    // Without an explicit border color the border blends into the background
    val borderBrush = borderColor?.current ?: tooltipStyle.backgroundColor.current
    // This is chained after the padding, so the cap limits the inner content and not the whole
    // box: with the default 330.dp, the box can be as wide as 330.dp plus the style's horizontal
    // padding.
    val sizeModifier =
      Modifier.requiredWidthIn(max = maxWidth)
    Box(
      modifier = tooltipModifier.border(1.dp, borderBrush, shape)
        .padding(tooltipStyle.paddingValues)
        .then(sizeModifier),
      contentAlignment = Alignment.TopStart,
    ) {
      content()
    }
  }
}

@Composable
fun Tooltip(
  text: String,
  maxWidth: Dp = DefaultTooltipMaxWidth,
  textStyle: TextStyle = MaterialTheme.typography.body1
) {
  RichTooltip(maxWidth, textStyle) {
    Text(text = text)
  }
}

/**
 * Element which shows a [rich tooltip][RichTooltip] when hovering over [content].
 */
@Composable
fun TooltipArea(
  text: String?,
  modifier: Modifier = Modifier,
  maxWidth: Dp = DefaultTooltipMaxWidth,
  tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
  textStyle: TextStyle = MaterialTheme.typography.body1,
  content: @Composable () -> Unit
) {
  // With a null text, the content is composed directly with no hover area and no test tag, and the
  // modifier is not used.
  if (text == null) {
    content()
    return
  }

  // The tooltip lambda may run after later recompositions, so it reads this state to show the
  // latest text instead of the value captured when the lambda was created.
  val currentText by rememberUpdatedState(text)
  TooltipArea(
    tooltip = {
      // The tooltip content is shown with full content alpha
      CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
        Tooltip(currentText, maxWidth, textStyle)
      }
    },
    modifier = modifier.testTag(text),
    tooltipPlacement = tooltipPlacement,
    content = content
  )
}

/**
 * Element which shows the caller's own [tooltip] composable (a [Tooltip], [RichTooltip] or a hotkey
 * hint) when hovering over [content].
 */
@Composable
fun TooltipArea(
  tooltip: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
  content: @Composable () -> Unit
) {
  // The fully qualified name makes this call target the foundation composable and not the
  // same-named overloads in this package.
  androidx.compose.foundation.TooltipArea(
    tooltip = tooltip,
    modifier = modifier,
    tooltipPlacement = tooltipPlacement,
    content = content
  )
}
