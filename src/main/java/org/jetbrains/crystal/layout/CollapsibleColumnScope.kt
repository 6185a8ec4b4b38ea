package org.jetbrains.crystal.layout

/**
 * Scope for content of a collapsible column that can reveal itself.
 */
interface CollapsibleColumnScope {
    fun bringContentIntoView() // bring the content into the viewport
}
