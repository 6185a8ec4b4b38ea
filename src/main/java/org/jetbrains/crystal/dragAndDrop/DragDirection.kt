/*
 * Names the vertical direction of a drag, with None meaning no direction.
 */
package org.jetbrains.crystal.dragAndDrop

enum class DragDirection {
    None,
    Up,
    Down
}
