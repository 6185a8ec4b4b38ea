/*
 * Paints a soft background of six blurred, coloured ellipses behind arbitrary content, with
 * colours that animate whenever the supplied colour set changes. The extension function turns
 * plugin-side light and dark colour pairs into ThemeColor values. WithBackgroundEffects reads that
 * set from a composition local, animates each slot toward its current colour, and scales fixed
 * ellipse sizes and offsets by how much larger the window is than the tray widget. EllipseWithBlur
 * draws each spot, and the content is composed last so it sits above them.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalUseBackgroundEffects
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH
import com.jetbrains.toolbox.ui.asComposeColor
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Each of the six slots is converted the same way, passing the light colour first and the dark
 * colour second to ThemeColor.
 */
fun com.jetbrains.toolbox.gateway.BackgroundColors.fromPluginColors() = BackgroundColors(
  left = ThemeColor(this.left.light.asComposeColor(), this.left.dark.asComposeColor()),
  topLarge = ThemeColor(
    this.topLarge.light.asComposeColor(),
    this.topLarge.dark.asComposeColor()
  ),
  topSmall = ThemeColor(
    this.topSmall.light.asComposeColor(),
    this.topSmall.dark.asComposeColor()
  ),
  bottom = ThemeColor(this.bottom.light.asComposeColor(), this.bottom.dark.asComposeColor()),
  rightLarge = ThemeColor(
    this.rightLarge.light.asComposeColor(),
    this.rightLarge.dark.asComposeColor()
  ),
  rightSmall = ThemeColor(
    this.rightSmall.light.asComposeColor(),
    this.rightSmall.dark.asComposeColor()
  )
)

@Composable
fun WithBackgroundEffects(
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  // Box children stack in composition order, so the ellipses emitted here are drawn underneath the
  // content emitted after them.
  BoxWithConstraints(modifier = modifier) {
    // When the flag is off, no ellipse is composed, but the content below still renders.
    if (LocalUseBackgroundEffects.current) {
      val backgroundColors = LocalBackgroundColors.current
      // Each slot animates separately with defaultTween from its previous colour to the new
      // target, so a colour-set or theme change fades instead of jumping.
      val leftSpotColor by animateColorAsState(
        backgroundColors.value.left.current,
        defaultTween()
      )
      val topLargeSpot by animateColorAsState(
        backgroundColors.value.topLarge.current,
        defaultTween()
      )
      val topSmallSpot by animateColorAsState(
        backgroundColors.value.topSmall.current,
        defaultTween()
      )
      val bottomSpot by animateColorAsState(
        backgroundColors.value.bottom.current,
        defaultTween()
      )
      val rightLargeSpot by animateColorAsState(
        backgroundColors.value.rightLarge.current,
        defaultTween()
      )
      val rightSmallSpot by animateColorAsState(
        backgroundColors.value.rightSmall.current,
        defaultTween()
      )

      // Scale factors of the window relative to the tray widget size
      val windowSize = LocalWindowDescriptor.current.size
      // Example: if the window is twice TRAY_WIDGET_WIDTH wide, kX is 2, so the left spot becomes
      // 548.dp wide and its -60.dp offset becomes -120.dp.
      val kX = windowSize.width / TRAY_WIDGET_WIDTH
      val kY = windowSize.height / TRAY_WIDGET_HEIGHT
      val blurRadius = 50.dp

      // Offsets apply after alignment, so negative or large values push parts of a spot past the
      // box edges.
      EllipseWithBlur(
        leftSpotColor,
        DpSize(274.dp * kX, 343.dp * kY),
        blurRadius,
        Modifier.align(Alignment.TopStart)
          .offset(-60.dp * kX, 103.dp * kY)
      )

      EllipseWithBlur(
        topLargeSpot,
        DpSize(340.dp * kX, 274.dp * kY),
        blurRadius,
        Modifier.align(Alignment.TopEnd)
          .offset(-7.dp * kX, -90.dp * kY)
      )

      EllipseWithBlur(
        topSmallSpot,
        DpSize(141.dp * kX, 100.dp * kY),
        blurRadius,
        Modifier.align(Alignment.TopEnd)
          .offset(-77.dp * kX, -41.dp * kY)
      )

      EllipseWithBlur(
        bottomSpot,
        DpSize(360.dp * kX, 360.dp * kY),
        blurRadius,
        Modifier.align(Alignment.BottomStart)
          .offset(-68.dp * kX, 66.dp * kY)
      )

      EllipseWithBlur(
        rightLargeSpot,
        DpSize(428.dp * kX, 507.dp * kY),
        blurRadius,
        Modifier.align(Alignment.BottomEnd)
          .offset(123.dp * kX, 40.dp * kY)
      )

      EllipseWithBlur(
        rightSmallSpot,
        DpSize(160.dp * kX, 246.dp * kY),
        blurRadius,
        Modifier.align(Alignment.BottomEnd)
          .offset(56.dp * kX, -58.dp * kY)
      )
    }
    // The island colour is overridden for the content whether or not the effects are shown.
    CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.islandBackground) {
      content()
    }
  }
}

@Composable
fun EllipseWithBlur(
  color: Color,
  size: DpSize,
  blurRadius: Dp,
  modifier: Modifier = Modifier,
) {
  // Size is set before blurring. Unbounded edge treatment lets the blur fade past the ellipse
  // bounds instead of being cut off at them.
  val ellipseModifier = modifier
    .size(size)
    .blur(radius = blurRadius, edgeTreatment = BlurredEdgeTreatment.Unbounded)
  // Inside the lambda, size is the DpSize parameter converted to pixels with the scope's density.
  // The lambda is rebuilt only when color or size changes, which still happens on every frame of a
  // colour animation.
  val draw = remember(color, size) {
    { scope: DrawScope ->
      scope.drawOval(
        color = color,
        size = with(scope) { size.toSize() }
      )
    }
  }
  Canvas(modifier = ellipseModifier, onDraw = draw)
}
