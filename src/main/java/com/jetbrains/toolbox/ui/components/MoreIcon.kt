/*
 * Draws the generic "more" image at getUnit(2) inside a MORE_ICON_SIZE container, and wraps it in
 * a tooltip area only when a tooltip is given. The accessible text defaults to the tooltip, and
 * when it is non-null it becomes the icon's semantics text.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.getUnit

val MORE_ICON_SIZE = getUnit(3)

@Composable
fun MoreIcon(
  tooltip: String?,
  accessibleContent: String? = tooltip
) {
  // Exposes the accessible content as the semantics text of the icon
  val modifier = accessibleContent?.let {
    Modifier.semantics { text = AnnotatedString(it) }
  } ?: Modifier

  val image: ImageKey = GenericImageKeys.more

  // Without a tooltip the content description is null, so any semantics text is the only
  // description the icon has.
  if (tooltip == null) {
    Icon(
      key = image,
      contentDescription = null,
      size = getUnit(2),
      modifier = modifier,
      containerSize = MORE_ICON_SIZE
    )
  } else {
    TooltipArea(tooltip) {
      Icon(
        key = image,
        size = getUnit(2),
        contentDescription = tooltip,
        modifier = modifier,
        containerSize = MORE_ICON_SIZE
      )
    }
  }
}
