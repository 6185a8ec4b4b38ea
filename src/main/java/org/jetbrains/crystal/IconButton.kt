/*
 * Builds a clickable icon by handing everything to Icon. The caller's modifier gets click handling
 * and indication on the container, while imageModifier, imageSize and tint apply to the image
 * itself. The isLarge flag picks both the default container size and the default indication corner
 * radius, so passing an explicit size alone keeps the rounding chosen by isLarge.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.image.ImageKey
import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.decorations.DefaultIndicationCornerRadius
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit

private val DefaultIconButtonIndicationCornerRadius = DefaultIndicationCornerRadius
/**
 * Used only when isLarge is true and no indication is passed; otherwise the shared default radius
 * applies.
 */
private val LargeIconButtonIndicationCornerRadius = 1.unit

/**
 * Icon that reacts to clicks.
 * @param key: icon to show.
 * @param modifier: optional modifier that applies to icon indication and clickable area.
 */
@Composable
fun IconButton(
    key: ImageKey,
    modifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLarge: Boolean = false,
    size: Dp = if (isLarge) largeIconContainerSize else defaultIconContainerSize,
    imageSize: Dp = DefaultIconSize,
    contentDescription: String? = null,
    indication: Indication? = rememberDefaultIndication(
        if (isLarge) LargeIconButtonIndicationCornerRadius else DefaultIconButtonIndicationCornerRadius,
    ),
    tint: Color = LocalContentColor.current.copy(LocalContentAlpha.current),
    interactionSource: MutableInteractionSource? = remember { MutableInteractionSource() },
    onClick: () -> Unit,
) {
    // A disabled button still gets the clickable modifier but passes enabled=false to it. Its tint
    // alpha is set to 0.5 rather than scaled, so a tint at alpha 0.6 is drawn at 0.5.
    Icon(
        key = key,
        contentDescription = contentDescription,
        size = imageSize,
        modifier = imageModifier,
        tint = if (enabled) tint else tint.copy(alpha = .5f),
        containerSize = size,
        containerModifier = modifier.clickable(enabled, indication, interactionSource, onClick),
    )
}
