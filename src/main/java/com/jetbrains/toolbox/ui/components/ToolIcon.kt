/*
 * Draws a tool's image through the crystal Image composable at a default or caller-given size, and
 * renders it in black and white when disabled.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.ui.images.Image

import org.jetbrains.crystal.geometry.unit

private val DefaultToolIconSize = 6.unit

/**
 * Renders an icon for a tool.
 * Applies a grayscale filter when [enabled] is false.
 */
@Composable
fun ToolIcon(icon: Image?, modifier: Modifier = Modifier, size: Dp = DefaultToolIconSize, enabled: Boolean = true) {
  // The size modifier is placed before the caller's modifier in the chain, and a null filter
  // leaves the colours unchanged while enabled.
  org.jetbrains.crystal.Image(
    icon,
    null,
    Modifier.size(size).then(modifier),
    colorFilter = if (enabled) null else ColorFilter.blackAndWhite()
  )
}
