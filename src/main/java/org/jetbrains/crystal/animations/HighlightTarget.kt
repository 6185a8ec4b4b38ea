/*
 * Marker type for highlight identifiers; it declares no members.
 */
package org.jetbrains.crystal.animations

interface HighlightTarget
