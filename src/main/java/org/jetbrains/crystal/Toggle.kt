/*
 * Draws a small on/off switch on a Canvas as a rounded track with a round thumb, and reports flips
 * through onCheckedChange without changing checked itself, so the caller must pass the new value
 * back in. The checked, enabled and colors inputs drive three animated states, which the draw
 * lambda reads when it draws.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.decorations.cursor

private val ToggleWidth = 24.dp
private val ToggleHeight = 16.dp
private val ThumbDiameter = 12.dp

@Composable
fun Toggle(
  checked: Boolean = false,
  onCheckedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  colors: SwitchColors = SwitchDefaults.colors(),
) {
  val trackColor = animateColorAsState(
    colors.trackColor(enabled, checked).value,
    if (enabled) defaultTween(100) else snap()
  )
  val thumbColor = animateColorAsState(
    colors.thumbColor(enabled, checked).value,
    if (enabled) defaultTween(100) else snap()
  )
  // The thumb centre sits at 16dp when checked and at 24 − 16 = 8dp when not. With a 6dp radius,
  // the thumb spans 2–14dp or 10–22dp, leaving 2dp at each side.
  val thumbPosition = animateDpAsState(
    if (checked) ToggleHeight else ToggleWidth - ToggleHeight,
    if (enabled) defaultTween(100) else snap()
  )

  Canvas(
    modifier
      .requiredSize(ToggleWidth, ToggleHeight)
      .run {
        val interactionSource = remember { MutableInteractionSource() }
        // Keyed on checked so the lambda always asks for the opposite of the current value.
        val onClick = remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
        clickable(interactionSource, null, enabled, onClick = onClick)
      }
      .run {
        val interactionSource = remember { MutableInteractionSource() }
        // Adds the Switch role and toggle semantics; the hand cursor shows only while enabled.
        toggleable(checked, interactionSource, null, enabled, Role.Switch, onCheckedChange)
          .cursor(PointerIcon.Hand, enabled)
      },
    remember<DrawScope.() -> Unit>(trackColor, thumbColor, thumbPosition) {
      {
        // The round caps of the thick line fill the track out to the toggle's edges
        val startAndEndPadding = ToggleHeight.toPx()
        // The segment runs between 8dp and 16dp. With a 16dp stroke, each cap adds 8dp past its
        // end, so the track spans 0–24dp.
        drawLine(
          trackColor.value,
          Offset(startAndEndPadding, center.y),
          Offset(ToggleWidth.toPx() - startAndEndPadding, center.y),
          strokeWidth = startAndEndPadding,
          StrokeCap.Round
        )
        drawCircle(
          thumbColor.value,
          ThumbDiameter.toPx() / 2,
          Offset(thumbPosition.value.toPx(), center.y)
        )
      }
    }
  )
}
