package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import org.jetbrains.crystal.Icon

/**
 * Passes no tint, so the Icon default applies to the teamCity image.
 */
val teamCityIcon: (@Composable () -> Unit) = {
    Icon(
        imageKey = JetBrainsImageKeys.teamCity
    )
}
