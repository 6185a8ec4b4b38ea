/*
 * Turns an image resource into a SourceImage for the current theme, reading its dark or light
 * data.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.ui.images.impl.decode

internal data class ResourceImage(private val imageResource: ImageResource) : Image {

    @Composable
    override fun resolveImage(): SourceImage {
        val isDark = !MaterialTheme.colors.isLight
        // Keyed on the resource and the dark flag, so a theme switch decodes again; missing or
        // undecodable data yields Blank.
        return remember(this, isDark) {
            imageResource.readImageData(isDark)?.decode() ?: SourceImage.Blank
        }
    }
}
