package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.image
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Default hoverTint of HoverableIcon.
 */
private val PrimaryIconColor = ThemeColor(CrystalPalette.Grays.black90, CrystalPalette.Grays.white93)
/**
 * Default resting tint of HoverableIcon.
 */
private val SecondaryIconColor = ThemeColor(CrystalPalette.Grays.black60, CrystalPalette.Grays.white53)

/**
 * The default container of 3 units around the 2-unit default icon leaves half a unit on each side
 * once the icon is centered.
 */
val defaultIconContainerSize: Dp = 3.unit
val largeIconContainerSize: Dp = 4.unit
val DefaultIconSize: Dp = 2.unit

/**
 * Creates an icon composable with the ability to set a colored tint
 *
 *
 *
 * @param key the key of the image to display.
 * @param contentDescription optional text used by accessibility services to describe what this icon represents. This is always a preferred over the icon name. Pass null if the icon is used for decorative purposes and does not represent a meaningful action that a user can take.
 * @param size allows to set the size of the actual icon image inside this container.
 * @param modifier modifier the main modifier you can use to position and control the structure of this component in the layout.
 * @param tint the color for the icon. Please prefer theme colors from CrystalPalette for light/dark compatibility or default. When Color.Unspecified, there is no tint at all no matter what the '{@code allowTint}' attribute of the image is.
 * @param containerSize the size of the container around the icon.
 * @param containerModifier modifier applied to the container around the icon.
 */
@Composable
fun Icon(
    key: ImageKey,
    contentDescription: String? = null,
    size: Dp = DefaultIconSize,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current.copy(LocalContentAlpha.current),
    containerSize: Dp = Dp.Unspecified,
    containerModifier: Modifier = Modifier
){
    // Resolves the key through getImage and hands off to the Image overload, so both overloads lay
    // out the same way.
    Icon(
        image = key.image,
        contentDescription = contentDescription,
        size = size,
        modifier = modifier,
        tint = tint,
        containerSize = containerSize,
        containerModifier = containerModifier,
    )
}

/**
 * Creates an icon composable with the ability to set a colored tint
 *
 *
 *
 * @param image the image to display.
 * @param contentDescription optional text used by accessibility services to describe what this icon represents. This is always a preferred over the icon name. Pass null if the icon is used for decorative purposes and does not represent a meaningful action that a user can take.
 * @param size allows to set the size of the actual icon image inside this container.
 * @param modifier modifier the main modifier you can use to position and control the structure of this component in the layout.
 * @param tint the color for the icon. Please prefer theme colors from CrystalPalette for light/dark compatibility or default. When Color.Unspecified, there is no tint at all no matter what the '{@code allowTint}' attribute of the image is.
 * @param containerSize the size of the container around the icon.
 * @param containerModifier modifier applied to the container around the icon.
 */
@Composable
fun Icon(
    image: Image,
    contentDescription: String? = null,
    size: Dp = DefaultIconSize,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current.copy(LocalContentAlpha.current),
    containerSize: Dp = Dp.Unspecified,
    containerModifier: Modifier = Modifier
) {
    // no container needed when it would add nothing around the icon
    if (containerModifier == Modifier && (containerSize == Dp.Unspecified || containerSize == size)){
        InnerIcon(
            image = image,
            contentDescription = contentDescription,
            size = size,
            modifier = modifier,
            tint = tint,
        )
    } else {
        // Size comes before containerModifier, so the caller's modifiers act on the already sized
        // box. When containerSize is Unspecified, the box is not held to a fixed size.
        Box(modifier = Modifier.size(containerSize).then(containerModifier), contentAlignment = Alignment.Center){
            InnerIcon(
                image = image,
                contentDescription = contentDescription,
                size = size,
                modifier = modifier,
                tint = tint,
            )
        }
    }
}

@Composable
private fun InnerIcon(
    image: Image,
    contentDescription: String?,
    size: Dp,
    modifier: Modifier,
    tint: Color,
){
    // use correct resolved image and painter
    val sourceImage = image.resolveImage()
    val painter = sourceImage.painter()
    // images that don't allow tinting are drawn without a tint
    val iconTintFinal = if (sourceImage.allowTint) tint else Color.Unspecified
    // in this use case if we want an icon without a tint pass Color.Unspecified
    androidx.compose.material.Icon(
        painter = painter,
        contentDescription = contentDescription,
        tint = iconTintFinal,
        modifier = Modifier.size(size).then(modifier)
    )
}

@Composable
fun HoverableIcon(
    key: ImageKey,
    modifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
    size: Dp = Dp.Unspecified,
    imageSize: Dp = DefaultIconSize,
    contentDescription: String? = null,
    tint: ThemeColor = SecondaryIconColor,
    hoverTint: ThemeColor = PrimaryIconColor,
) {
    // Each icon keeps its own hover state, which starts as not hovered.
    var isHovered by remember { mutableStateOf(false) }
    // The ThemeColor is read through current each composition, so the resting and hover colors
    // follow the active theme.
    val color = (if (isHovered) hoverTint else tint).current
    // A change of hover state fades between the two colors instead of jumping.
    val finalColor by animateColorAsState(color, fastTween())
    val onEnter = remember {{ isHovered = true }}
    // The handlers are remembered so the hoverable modifier gets the same lambda instances on
    // every recomposition. Each lambda only flips isHovered, which switches the target color.
    val onExit = remember { { isHovered = false } }
    // containerModifier is never plain Modifier here, so Icon always wraps the image in a Box,
    // even when size is Unspecified.
    Icon(
        key = key,
        contentDescription = contentDescription,
        tint = finalColor,
        size = imageSize,
        containerSize = size,
        modifier = imageModifier,
        containerModifier = Modifier.hoverable(onEnter, onExit).then(modifier),
    )
}
