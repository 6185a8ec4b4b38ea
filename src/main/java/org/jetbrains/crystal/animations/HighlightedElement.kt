/*
 * Pairs an optional highlight target with a mutable flag, enabled by default.
 */
package org.jetbrains.crystal.animations

class HighlightedElement(
    val id: HighlightTarget?,
    var enabled: Boolean = true
)
