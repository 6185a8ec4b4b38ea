/*
 * Picks one of two image ids by the current theme and looks it up through the resolver provided in
 * the composition. A null id for the active theme gives Blank, as does a null lookup result.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageIdResolver

internal data class IdImage(
    private val lightImageId: ImageId?,
    private val darkImageId: ImageId?,
) : Image {
    @Composable
    override fun resolveImage(): SourceImage {
        val isLight = MaterialTheme.colors.isLight
        // Light uses lightImageId and dark uses darkImageId; ImageId.image passes the same id for
        // both.
        return when (isLight) {
            true -> lightImageId
            false -> darkImageId
        }?.let { imageId ->
            LocalImageIdResolver.current.resolveImage(imageId.id)
        } ?: SourceImage.Blank
    }
}
