/*
 * Tracks press, hover and focus state from an interaction source so that subclasses can draw an
 * indication from it. When the node attaches, it launches a coroutine that collects interactions
 * and updates three flags. The flags are Compose snapshot state, so a subclass that reads them in
 * draw is redrawn when they change. Subclasses supply only the draw step.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DrawModifierNode
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

abstract class AbstractIndicationNode(
    private val interactionSource: InteractionSource,
) : Modifier.Node(), DrawModifierNode {
    /**
     * Plain booleans rather than counts, so the latest matching interaction decides each flag.
     */
    var isPressed by mutableStateOf(false)
    var isHovered by mutableStateOf(false)
    var isFocused by mutableStateOf(false)

    override fun onAttach() {
        // The node's coroutine scope is cancelled on detach, which ends this collection.
        coroutineScope.launch {
            // The handlers never suspend, so collectLatest never cuts a handler short, and every
            // interaction is applied in order.
            interactionSource.interactions.collectLatest { interaction ->
                when (interaction) {
                    is FocusInteraction.Focus -> {
                        isFocused = true
                    }

                    is FocusInteraction.Unfocus -> {
                        isFocused = false
                    }

                    is HoverInteraction.Enter -> {
                        isHovered = true
                    }

                    is HoverInteraction.Exit -> {
                        isHovered = false
                    }

                    is PressInteraction.Press -> {
                        isPressed = true
                    }

                    is PressInteraction.Release,
                    is PressInteraction.Cancel -> {
                        isPressed = false
                    }
                }
            }
        }
    }
}
