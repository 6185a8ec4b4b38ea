/*
 * Entry points that wrap keys, ids and resources into Image values, with each property getter
 * building a new instance on every access. An id serves both themes unless image() is given two
 * separate ids.
 */
package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.ImageId

val ImageKey.image: Image
    get() = KeyImage(
        imageKey = this,
        noTint = false,
    )

val ImageId.image: Image
    get() = IdImage(
        lightImageId = this,
        darkImageId = this,
    )

fun image(
    lightImageId: ImageId?,
    darkImageId: ImageId?,
): Image = IdImage(
    lightImageId = lightImageId,
    darkImageId = darkImageId,
)

val ImageResource.image: Image
    get() = ResourceImage(this)

/**
 * Unlike image, this variant keeps its decoded result inside the returned instance.
 */
val ImageResource.cachingImage: Image
    get() = CachingResourceImage(this)
