/*
 * Supplies the account dropdown's indication: each create call builds a new
 * AccountDropdownIndicationNode for the given interaction source, sharing one gradient color list.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode
import org.jetbrains.crystal.decorations.AbstractIndicationFactory

internal class AccountDropdownIndicationFactory(
  private val backgroundColors: List<Color>,
) : AbstractIndicationFactory() {
  override fun create(interactionSource: InteractionSource): DelegatableNode {
    return AccountDropdownIndicationNode(interactionSource, backgroundColors)
  }
}
