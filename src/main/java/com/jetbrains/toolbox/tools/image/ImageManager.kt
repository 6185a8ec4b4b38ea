/*
 * Defines the image service contract and a mutable global slot that holds its active
 * implementation.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId

interface ImageManager {
    fun resolve(imageId: ImageId): ImageData?
    suspend fun convert(path: okio.Path, withMask: Boolean = true): ImageId?
    fun convert(dataUrl: DataUrl): ImageId?
    suspend fun cacheImage(cacheKey: ImageId, downloader: suspend () -> ImageData?): Boolean?
    fun getPathOrNull(imageId: ImageId): okio.Path?

    companion object {
        // Stays null until something assigns it; ImageId.resolve reads it on every call, so no id
        // resolves before it is set.
        var INSTANCE: ImageManager? = null
    }
}
