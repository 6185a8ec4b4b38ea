/*
 * Draws content with a small round status badge in one corner and clears a transparent ring in the
 * content around that badge. WithBadge picks a badge composable from the Badge value and passes it
 * to WithBadgeContent. WithBadgeContent measures the content and sizes the badge from that
 * measurement. It then erases a circle in an offscreen layer and overlays the badge at the same
 * corner.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
public fun WithBadge(
    badge: Badge,
    modifier: Modifier = Modifier,
    badgeSize: Dp = Dp.Unspecified,
    badgePadding: Dp = Dp.Unspecified,
    badgeAlignment: BadgeAlignment = BadgeAlignment.BottomEnd,
    badgeModifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // With Badge.None, no wrapper, cut-out or measurement state is created: the content is emitted
    // directly and every badge parameter is ignored.
    if (badge == Badge.None) {
        content()
        return
    }

    WithBadgeContent(
        content = content,
        modifier = modifier,
        badgeSize = badgeSize,
        badgePadding = badgePadding,
        badgeAlignment = badgeAlignment,
    ) {
        // The lambda receives the final badge size in dp from WithBadgeContent. badgeModifier goes
        // to the chosen badge composable itself, not to the Box that aligns it.
        when (badge) {
            Badge.Progress -> Progress(it, badgeModifier)
            Badge.Active -> Active(it, badgeModifier)
            Badge.Error -> Error(it, badgeModifier)
            Badge.Notification -> Notification(it, badgeModifier)
            Badge.Warning -> Warning(it, badgeModifier)
            Badge.None -> Unit
        }
    }
}


@Composable
private fun WithBadgeContent(
    content: @Composable () -> Unit,
    modifier: Modifier,
    badgeSize: Dp,
    badgePadding: Dp,
    badgeAlignment: BadgeAlignment,
    badgeModifier: Modifier = Modifier,
    badge: @Composable (Dp) -> Unit,
) {
    val density = LocalDensity.current

    // Holds the content's shorter side as measured after layout. It starts at zero, so on the
    // first frame a default badge is 0.dp and only gets its real size once the measurement
    // triggers recomposition.
    var iconSize by remember { mutableStateOf(0.dp) }

    // A default badge is a quarter of the content's shorter side, so a 40x32 dp icon gives an 8.dp
    // badge.
    val finalBadgeSize = if (badgeSize.isUnspecified) iconSize / 4 else badgeSize

    val finalBadgeRadiusPx = with(density) { finalBadgeSize.toPx() } / 2

    // Radius of the cleared circle; without padding it leaves a gap of half the badge radius. With
    // an 8.dp badge at density 2, the radius is 8px and the cut-out is 12px; a 2.dp padding would
    // give 8 + 4 = 12px too.
    val cutOutRadius =
        if (badgePadding.isUnspecified) {
            finalBadgeRadiusPx * 1.5f
        } else {
            finalBadgeRadiusPx + with(density) { badgePadding.toPx() }
        }

    Box(modifier) {
        Box(
            Modifier
                .onGloballyPositioned {
                    // The state is written here rather than during composition; a changed size
                    // recomputes the badge size and cut-out on the next pass.
                    iconSize = with(density) { it.boundsInParent().size.minDimension.toDp() }
                }
                .graphicsLayer {
                    // Offscreen compositing makes BlendMode.Clear erase only this layer's pixels,
                    // leaving a transparent hole rather than clearing what is drawn beneath it.
                    compositingStrategy = CompositingStrategy.Offscreen
                }
                .drawWithContent {
                    drawContent()

                    // Each centre sits one badge radius in from both edges of the chosen corner.
                    // That is where a badge of finalBadgeSize lands when its Box is aligned to the
                    // same corner of the outer Box.
                    val cutOutCenter = when (badgeAlignment) {
                        BadgeAlignment.TopStart ->
                            Offset(finalBadgeRadiusPx, finalBadgeRadiusPx)

                        BadgeAlignment.TopEnd ->
                            Offset(size.width - finalBadgeRadiusPx, finalBadgeRadiusPx)

                        BadgeAlignment.BottomStart ->
                            Offset(finalBadgeRadiusPx, size.height - finalBadgeRadiusPx)

                        BadgeAlignment.BottomEnd ->
                            Offset(
                                size.width - finalBadgeRadiusPx,
                                size.height - finalBadgeRadiusPx,
                            )
                    }

                    // Clears a transparent circle around the badge position
                    drawCircle(
                        color = Color.Unspecified,
                        radius = cutOutRadius,
                        center = cutOutCenter,
                        blendMode = BlendMode.Clear,
                    )
                }
        ) {
            content()
        }
        // Declared after the content Box, so the badge is drawn on top, inside the cleared circle.
        Box(badgeModifier.then(Modifier.align(badgeAlignment.toAlignment()))) {
            badge(finalBadgeSize)
        }
    }
}

@Composable
private fun Progress(size: Dp, modifier: Modifier = Modifier) {
    Loader(modifier = modifier, size = size)
}

/**
 * requiredSize keeps the dot at the given size even when parent constraints differ; the caller's
 * modifier is applied after the size and background.
 */
@Composable
private fun Active(
    size: Dp,
    modifier: Modifier = Modifier,
) {
    Box(
        Modifier
            .requiredSize(size)
            .background(CrystalPalette.Statuses.green.current, roundShape)
            .testTag("IconBadge")
            .then(modifier)
    )
}

@Composable
private fun Error(
    size: Dp,
    modifier: Modifier = Modifier,
) {
    Box(
        Modifier
            .requiredSize(size)
            .background(CrystalPalette.Statuses.red.current, roundShape)
            .testTag("IconBadge")
            .then(modifier)
    )
}

/**
 * The same dot in yellow, under its own test tag, so tests can tell warnings from Active and
 * Error, which share IconBadge.
 */
@Composable
private fun Warning(
    size: Dp,
    modifier: Modifier = Modifier,
) {
    Box(
        Modifier
            .requiredSize(size)
            .background(CrystalPalette.Statuses.yellow.current, roundShape)
            .testTag("WarningIconBadge")
            .then(modifier)
    )
}

/**
 * Unlike the other dots, this one sets no test tag.
 */
@Composable
private fun Notification(
    size: Dp,
    modifier: Modifier = Modifier,
) {
    Box(
        Modifier
            .requiredSize(size)
            .background(CrystalPalette.Blues.primaryAccent.current, roundShape)
            .then(modifier)
    )
}
