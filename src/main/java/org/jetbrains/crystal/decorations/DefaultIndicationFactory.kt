/*
 * Holds a resolved color and corner radius and creates one DefaultIndicationNode for each
 * interaction source passed to create.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Dp

class DefaultIndicationFactory(
    private val backgroundColor: Color,
    val cornerRadius: Dp,
) : AbstractIndicationFactory() {
    /**
     * Every node gets the same color and radius.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        DefaultIndicationNode(interactionSource, backgroundColor, cornerRadius)
}
