package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Draws the same loader as attemptLoader and checkStatusLoader but as its own value.
 */
val statusLoader: (@Composable () -> Unit) = {
    Loader()
}

val statusCheckmarkGreenIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = GenericImageKeys.checkmark,
        tint = CrystalPalette.Statuses.green.current
    )
}

/**
 * The red, like the green above, is read from `.current` on each composition.
 */
val statusErrorRedIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = GenericImageKeys.error,
        tint = CrystalPalette.Statuses.red.current
    )
}

val statusDeleteGrayIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = GenericImageKeys.delete,
        tint = CrystalPalette.Grays.white53
    )
}
