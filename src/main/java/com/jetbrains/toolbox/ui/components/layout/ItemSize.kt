/*
 * Gives each item size an icon size in layout units, from 6 down to 3.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit

enum class ItemSize(val iconSize: Dp) {
    L(6.unit),
    M(4.unit),
    SM(3.5.unit),
    S(3.unit)
}
