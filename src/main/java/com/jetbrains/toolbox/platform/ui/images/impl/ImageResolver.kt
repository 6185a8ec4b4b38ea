/*
 * Resolves image keys to SourceImages through an ImageProvider, caching one result per key for the
 * life of the resolver.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.theme.Theme
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.ConcurrentHashMap

@ApiStatus.Internal
class ImageResolver(
    private val theme: Theme,
) {

    private val provider: ImageProvider = SpiImageProvider()

    private val _cache = ConcurrentHashMap<ImageKey, SourceImage>()

    fun resolveImage(key: ImageKey): SourceImage {
        // computeIfAbsent runs the lookup at most once per key, even under concurrent calls, so
        // the theme's dark flag is read only then.
        return _cache.computeIfAbsent(key, ::doResolveImage)
    }

    private fun doResolveImage(key: ImageKey): SourceImage {
        // Falling back to Blank means a missing image is cached as well and never looked up again.
        return provider.resolveImage(key, theme.isDark) ?: SourceImage.Blank
    }
}
