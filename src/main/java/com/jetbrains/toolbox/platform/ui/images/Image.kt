/*
 * Common sealed type for images that become a SourceImage during composition.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.runtime.Composable

sealed interface Image {
    @Composable
    fun resolveImage(): SourceImage
}
