/*
 * Draws an environment's image tinted with a theme color inside a badge container that shows the
 * active badge only while the connection status reports active; the public overload picks the
 * badge and layout, and the private overload renders the tinted image.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import org.jetbrains.crystal.Image as JBImage
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

@Composable
fun EnvironmentIcon(
  image: Image,
  status: ConnectionStatus,
  modifier: Modifier = Modifier,
  iconModifier: Modifier = Modifier,
  badgeSize: Dp = Dp.Unspecified,
  badgePadding: Dp = Dp.Unspecified,
  color: ThemeColor = CrystalPalette.General.primaryText,
) {
  WithBadge(
    if (status.isActive) Badge.Active else Badge.None,
    modifier,
    badgeSize = badgeSize,
    badgePadding = badgePadding,
  ) {
    // When inactive, the outer modifier is applied a second time, on a Box around the image,
    // besides on WithBadge; when active, the image goes straight into the badge content.
    when (status.isActive) {
      false -> Box(modifier) { EnvironmentIcon(image, color, iconModifier) }
      true -> EnvironmentIcon(image, color, iconModifier)
    }
  }
}

@Composable
private fun EnvironmentIcon(
  image: Image,
  color: ThemeColor,
  modifier: Modifier = Modifier,
) {
  // The content description is null, and the tint uses the theme color's current value.
  JBImage(
    image,
    null,
    modifier = modifier,
    colorFilter = ColorFilter.tint(color.current),
  )
}
