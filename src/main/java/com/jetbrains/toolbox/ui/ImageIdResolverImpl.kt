/*
 * Resolves image ids to decoded SourceImages and keeps them in a concurrent map keyed by ImageId.
 * An image from ImageManager is decoded again only when the returned ImageData is a different
 * instance from the cached origin. Entries stored through cacheImage have a null origin, so they
 * are used only while ImageManager resolves nothing for that id.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.platform.ui.images.impl.decode
import com.jetbrains.toolbox.tools.image.ImageManager
import fleet.multiplatform.shims.ConcurrentHashMap

internal class ImageIdResolverImpl(private val imageManager: ImageManager) : ImageIdResolver, ImageIdCache {

    private val _cache = ConcurrentHashMap<ImageId, CachedSourceImage>()

    private class CachedSourceImage(
        val origin: ImageData?,
        val sourceImage: SourceImage,
    )

    override fun resolveImage(id: String): SourceImage {
        val imageId = ImageId(id)
        val data = imageManager.resolve(imageId)
        // Without manager data, the result is the cached image or Blank.
        if (data == null) {
            val cachedImage = _cache[imageId]
            return cachedImage?.sourceImage ?: SourceImage.Blank
        }
        return checkNotNull(_cache.compute(imageId) { _, previousImage ->
            if (previousImage?.origin === data) {
                previousImage
            }
            else {
                CachedSourceImage(data, data.decode() ?: SourceImage.Blank)
            }
        }) { "`_cache.compute()` returned `null`" }.sourceImage
    }

    override fun cacheImage(imageId: ImageId, imageResource: ImageResource): ImageId {
        // Only the light variant is read and cached.
        val imageData = imageResource.readImageData(isDark = false)
        val sourceImage = imageData?.decode() ?: SourceImage.Blank
        _cache.compute(imageId) { _, _ ->
            CachedSourceImage(origin = null, sourceImage = sourceImage)
        }
        return imageId
    }
}
