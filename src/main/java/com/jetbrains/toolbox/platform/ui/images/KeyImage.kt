/*
 * Resolves an image key through the resolver provided in the composition and can strip tinting
 * from the result. ImageKey.image always builds it with noTint set to false.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver

internal data class KeyImage(
    private val imageKey: ImageKey,
    private val noTint: Boolean,
) : Image {
    @Composable
    override fun resolveImage(): SourceImage =
        LocalImageResolver.current.resolveImage(imageKey).run {
            when (noTint) {
                true -> noTint()
                false -> this
            }
        }
}
