package com.jetbrains.toolbox.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import java.awt.GraphicsEnvironment

/**
 * Window sizes the UI lays itself out by. The tray widget always has its predefined size.
 */
object WindowStateStorage {
    object PredefinedTrayWidget {
        val width: Dp = 50.unit
        val height: Dp = 75.unit
    }
}

// AWT's user-space pixels are the same units as dp, so no density is needed.
private fun screenBounds() = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds

/** [fraction] of the usable screen width. */
fun calculateWindowWidthFraction(fraction: Float): Dp = (screenBounds().width * fraction).dp

/** This fraction of the usable screen height. */
fun Float.fractionOfScreen(): Dp = (screenBounds().height * this).dp
