package org.jetbrains.crystal

/**
 * Marker interface that indicates that the particular select item is actually a separator between other items
 */
interface Separator
