/*
 * Declares per-item drag and focus flags that are handed to the parent layout as parent data.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.layout.ParentDataModifier

interface ReorderableTargetState : ParentDataModifier {
    val isDragged: Boolean
    val hasFocus: Boolean
}
