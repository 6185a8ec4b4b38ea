package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.theme.CrystalPalette

val checkStatusLoader: (@Composable () -> Unit) = {
    Loader()
}

val checkStatusDeleteGrayIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = GenericImageKeys.delete,
        tint = CrystalPalette.Grays.white53
    )
}

val checkStatusCheckmarkGreenIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = GenericImageKeys.checkmark,
        tint = CrystalPalette.Statuses.green.current
    )
}

val checkStatusErrorRedIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = GenericImageKeys.error,
        tint = CrystalPalette.Statuses.red.current
    )
}

/**
 * Collapse image in the same white53 gray as the delete icons in this file.
 */
val checkStatusCollapseGrayIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = GenericImageKeys.collapse,
        tint = CrystalPalette.Grays.white53
    )
}

/**
 * Draws the same image and tint as checkStatusDeleteGrayIcon but is a separate lambda instance, so
 * the two values are not the same reference.
 */
val checkStatusDeleteGrayAfterCollapseIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = GenericImageKeys.delete,
        tint = CrystalPalette.Grays.white53
    )
}
