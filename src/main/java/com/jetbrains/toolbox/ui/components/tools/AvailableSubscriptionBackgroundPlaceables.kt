/*
 * Draws the hover-animated background image of an available subscription item inside a
 * subcomposition, sized in pixels passed in from the measuring scope. On each composition it reads
 * the hover state, picks a shift offset or rotation angle from the item's animation, and animates
 * toward it. Hovering animates with the subscription animation spec, while un-hovering snaps back
 * at once. The image is then drawn right-aligned in a box of the given width and height, with the
 * shared alpha applied.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.SubcomposeMeasureScope
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground

/**
 * Holds everything for one composition pass and is itself the composable lambda handed to the
 * subcomposition; widths and heights are pixels converted with the scope's density.
 */
internal class AvailableSubscriptionBackgroundPlaceables(
    private val animation: SubscriptionItemAnimation,
    private val background: SubscriptionItemBackground,
    private val subcomposeScope: SubcomposeMeasureScope,
    private val contentWidth: Int,
    private val backgroundHeight: Int,
    private val isHovered: State<Boolean>,
    private val alphaState: State<Float>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Read once so that the offset, the angle and both animation specs agree on the same hover
        // value.
        val isHoveredValue = isHovered.availableSubscriptionIsHovered
        // Only a Shift animation moves the image; for example, offsetX from 0 to 20 targets x = 20
        // while hovered and x = 0 otherwise, and every other animation stays at the origin.
        val offset = when (animation) {
            is SubscriptionItemAnimation.Shift -> Offset(
                x = if (isHoveredValue) animation.offsetX.to else animation.offsetX.from,
                y = if (isHoveredValue) animation.offsetY.to else animation.offsetY.from
            )

            else -> Offset.Zero
        }
        // snap() jumps straight to the target, so leaving hover resets the image instantly instead
        // of animating back.
        val offsetEnd = animateOffsetAsState(
            targetValue = offset,
            animationSpec = if (isHoveredValue) subscriptionAnimation<Offset>() else snap()
        )
        // Only a Rotate animation tilts the image; all other kinds use no rotation.
        val angle = if (animation is SubscriptionItemAnimation.Rotate) {
            if (isHoveredValue) animation.angle.to else animation.angle.from
        } else {
            0f
        }
        // Both animation states are created before the image check below, so they exist even when
        // nothing is drawn.
        val angleState = animateFloatAsState(
            angle, animationSpec = if (isHoveredValue) subscriptionAnimation<Float>() else snap()
        )
        // A background without an image draws nothing.
        val image = background.resource?.getImage() ?: return
        // wrapContentSize with unbounded set to true lets the image exceed the content-width box
        // while staying pinned to its end edge and centred vertically.
        SubscriptionBackground(
            image = image,
            modifier = Modifier
                .size(
                    with(subcomposeScope) { contentWidth.toDp() },
                    with(subcomposeScope) { backgroundHeight.toDp() }
                )
                .wrapContentSize(Alignment.CenterEnd, true),
            imageModifier = Modifier
                .alpha(alphaState.availableSubscriptionAlpha)
                .rotate(angleState.value)
                .offset(
                    with(subcomposeScope) { offsetEnd.value.x.toDp() },
                    with(subcomposeScope) { offsetEnd.value.y.toDp() }
                )
                .height(with(subcomposeScope) { backgroundHeight.toDp() }),
        )
    }
}
