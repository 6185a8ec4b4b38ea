/*
 * Resolves image ids through the globally registered ImageManager and holds a channel of ids seen
 * during serialization.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.coroutines.channels.Channel
import org.jetbrains.annotations.ApiStatus

/**
 * Returns null both when no manager is registered and when the manager cannot resolve the id.
 */
fun ImageId.resolve(): ImageData? = ImageManager.INSTANCE?.resolve(this)

/**
 * Image ids seen while serializing or deserializing them.
 */
@ApiStatus.Internal
val trackedImageIds: Channel<ImageId> = Channel(capacity = Channel.UNLIMITED)
