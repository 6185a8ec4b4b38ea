package org.jetbrains.crystal.decorations

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.DelegatableNode

/**
 * Base of the library's indications: a subclass only says which node draws for a source. Factories
 * are compared by identity, so a remembered factory keeps its nodes.
 */
abstract class AbstractIndicationFactory : IndicationNodeFactory {
    abstract override fun create(interactionSource: InteractionSource): DelegatableNode
    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)
}
