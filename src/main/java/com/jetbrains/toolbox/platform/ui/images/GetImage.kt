package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.ImageId

/** The image drawn for [key] by the image providers, tinted like text unless [noTint]. */
fun getImage(key: ImageKey, noTint: Boolean = false): Image = KeyImage(key, noTint)

/** The image decoded from [resource], decoded once and kept. */
fun getImage(resource: ImageResource): Image = CachingResourceImage(resource)

@JvmName("imageOfKey")
fun ImageKey.getImage(): Image = getImage(this)

@JvmName("imageOfResource")
fun ImageResource.getImage(): Image = getImage(this)

/** The image registered under [id], the same for both themes. */
fun getImage(id: ImageId): Image = id.image

@JvmName("imageOfId")
fun ImageId.getImage(): Image = image
