/*
 * Supplies the rounded-corner shape that Badge uses when no shape is given.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import org.jetbrains.crystal.geometry.unit

object BadgeShapes {
  val default = RoundedCornerShape(0.5.unit)
}
