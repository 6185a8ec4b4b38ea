package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.builtins.MapSerializer

// not a public API
private val cacheSerializer = MapSerializer(ImageId.serializer(), CacheValue.CachedImage.serializer())
