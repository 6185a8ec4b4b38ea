/*
 * Reconciles the window container size that LocalWindowInfo reports with the size from
 * LocalWindowDescriptor. Both sizes are read during composition and captured by an effect that
 * re-runs only when the density changes. When the widths differ, the container size is scaled down
 * so its width matches the window width in pixels, keeping the aspect ratio. The result is then
 * written back into the WindowInfo's backing state through reflection.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.IntSize
import org.tinylog.kotlin.Logger

@Composable
fun WindowContainerSizeFixer() {
    val density = LocalDensity.current

    // Composable reads can't sit in try/catch; every window provides LocalWindowInfo.
    val info = LocalWindowInfo.current

    val containerSize = info.containerSize
    val windowSize = LocalWindowDescriptor.current.size

    // Keyed only on density, so a later size change with the same density does not re-run this
    // block.
    LaunchedEffect(density) {
        val containerWidth = containerSize.width
        val densityAwareWindowWidth = with(density) { windowSize.width.roundToPx() }

        // The zero check prevents division by zero, and equal widths need no correction.
        if (densityAwareWindowWidth != 0 && containerWidth != densityAwareWindowWidth) {
            val widthRatio = containerWidth.toFloat() / densityAwareWindowWidth

            // Dividing by containerWidth/windowWidth brings the width back to about the window
            // width. For example, a 1600x1200 container with an 800 px window gives a ratio of 2
            // and a corrected size of 800x600.
            val width = (containerWidth / widthRatio).toInt()
            val height = (containerSize.height / widthRatio).toInt()

            val correctedSize = IntSize(width, height)
            updateWindowContainerSize(info, correctedSize)
        }
    }
}

private fun updateWindowContainerSize(windowInfo: WindowInfo, newSize: IntSize) {
    try {
        // Get the container size state
        val containerSizeField = windowInfo.javaClass
            .declaredFields
            .firstOrNull {
                // A Kotlin property delegated with "by" keeps its delegate in a field named after
                // the property plus "$delegate".
                it.type == MutableState::class.java && it.name == "containerSize\$delegate"
            }

        // If no matching field exists, the size stays unchanged and nothing is logged.
        if (containerSizeField != null) {
            containerSizeField.isAccessible = true
            // Get the state and update its value
            val containerSizeState = containerSizeField.get(windowInfo) as MutableState<IntSize>
            containerSizeState.value = newSize
        }
    } catch (e: Exception) {
        // Reflection failures are logged and swallowed, so the effect never throws.
        Logger.warn(e, "Failed to update the window container size")
    }
}
