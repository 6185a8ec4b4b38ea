/*
 * Lets callers register a decoded image under a chosen id and get that id back.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.ImageId

internal interface ImageIdCache {
    fun cacheImage(imageId: ImageId, imageResource: ImageResource): ImageId
}
