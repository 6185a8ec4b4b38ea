package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalUseBackgroundEffects
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun ToolUpdateFailedNotice(tooltip: LocalizableString, modifier: Modifier = Modifier) {
    TooltipArea(
        tooltip = tooltip.localize(LocalI18n.current),
        modifier = modifier,
        textStyle = MaterialTheme.typography.body1.copy(color = CrystalPalette.Statuses.red.current),
    ) {
        // The icon has no content description because the tooltip carries the text.
        Res.svg.warningTriangle.Icon(null, 16.dp, tint = CrystalPalette.Statuses.red.current)
    }
}

@Composable
fun AvailableSubscription(
    subscription: SubscriptionViewState,
    modifier: Modifier = Modifier,
    shape: Shape = islandShape,
) {
    if (!LocalUseBackgroundEffects.current) {
        // Without background effects the subscription is shown without hover animations.
        NonAnimatedAvailableSubscription(subscription, Modifier.clip(shape).then(modifier))
    } else {
        // Remembered so hover state survives recomposition. The same source goes to the content,
        // so hovering there drives these animations.
        val interactionSource = remember { MutableInteractionSource() }
        val isHovered by interactionSource.collectIsHoveredAsState()
        val background = subscription.background
        val animation = background.animation
        val targetAlpha =
            if (isHovered) animation.opacity.to.toFloat() else animation.opacity.from.toFloat()
        val alphaState by
            animateFloatAsState(targetAlpha, if (isHovered) subscriptionAnimation() else snap())
        val targetDescriptionColor =
            if (isHovered) CrystalPalette.General.primaryText.current else CrystalPalette.General.secondaryText.current
        val descriptionColor by
            animateColorAsState(targetDescriptionColor, if (isHovered) subscriptionAnimation() else snap())
        // Children are stacked at the origin. The layout takes the size of the largest child, and
        // all of them are clipped to the shape.
        SubcomposeLayout(Modifier.clip(shape)) { constraints ->
            val placeables = subcompose("content") {
                SubscriptionContent(subscription, interactionSource, modifier, descriptionColor)
            }.map { it.measure(constraints) }
            // If nothing was composed, the size falls back to the minimum constraints.
            val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
            val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
            layout(width, height) {
                placeables.forEach { it.place(0, 0) }
            }
        }
    }
}

@Composable
private fun NonAnimatedAvailableSubscription(subscription: SubscriptionViewState, modifier: Modifier = Modifier) {
    // A fresh source that no one collects, so hover never changes how this looks.
    SubscriptionContent(subscription, remember { MutableInteractionSource() }, modifier)
}
