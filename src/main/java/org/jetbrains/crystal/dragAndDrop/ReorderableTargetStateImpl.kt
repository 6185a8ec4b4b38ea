/*
 * Stores the two flags as a value and returns itself as the item's parent data, discarding
 * whatever parent data came in.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.unit.Density

internal data class ReorderableTargetStateImpl(
    override val isDragged: Boolean,
    override val hasFocus: Boolean,
) : ReorderableTargetState {
    override fun Density.modifyParentData(parentData: Any?) = this@ReorderableTargetStateImpl
}
