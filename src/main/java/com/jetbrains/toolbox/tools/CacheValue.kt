/*
 * Models a cache entry as either a serializable image together with the optional path it came
 * from, or NoImage, which carries no data.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataSerializer
import kotlinx.serialization.Serializable
import okio.Path

internal sealed interface CacheValue {
    @Serializable
    class CachedImage(
        @Serializable(with = ImageDataSerializer::class)
        val imageData: ImageData,
        @Serializable(with = OkioPathSerializer::class)
        val sourcePath: Path?
    ) : CacheValue

    object NoImage : CacheValue
}
