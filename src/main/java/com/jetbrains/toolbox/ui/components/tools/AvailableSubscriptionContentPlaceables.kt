/*
 * Adapts a subscription's view state into a no-argument composable that renders
 * SubscriptionContent with a fixed interaction source, a modifier and a description colour taken
 * from a Compose State.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState

/**
 * The colour is kept as State so that the current value is read at composition time rather than
 * when the object is built.
 */
private class AvailableSubscriptionContentPlaceables(
    private val subscription: SubscriptionViewState,
    private val interactionSource: MutableInteractionSource,
    private val modifier: Modifier,
    private val descriptionColor: State<Color>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The description colour is read through availableSubscriptionDescriptionColor on each
        // call.
        SubscriptionContent(
            subscription = subscription,
            interactionSource = interactionSource,
            modifier = modifier,
            descriptionColor = descriptionColor.availableSubscriptionDescriptionColor
        )
    }
}
