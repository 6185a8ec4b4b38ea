package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.theme.CrystalPalette

val attemptLoader: (@Composable () -> Unit) = {
    Loader()
}

/**
 * The gray tint is the fixed white53 palette entry.
 */
val attemptDeleteGrayIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = GenericImageKeys.delete,
        tint = CrystalPalette.Grays.white53
    )
}

/**
 * The `.current` status colors are read inside the lambda, so each composition picks up the value
 * at that time.
 */
val attemptCheckmarkGreenIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = GenericImageKeys.checkmark,
        tint = CrystalPalette.Statuses.green.current
    )
}

val attemptErrorRedIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = GenericImageKeys.error,
        tint = CrystalPalette.Statuses.red.current
    )
}
