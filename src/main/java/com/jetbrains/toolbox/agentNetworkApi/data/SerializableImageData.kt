/*
 * Wraps ImageData so kotlinx.serialization can encode it, delegating that field to
 * ImageDataSerializer; NetworkDataService returns it as the image result.
 */
package com.jetbrains.toolbox.agentNetworkApi.data

import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataSerializer
import kotlinx.serialization.Serializable

@Serializable
class SerializableImageData(@Serializable(with = ImageDataSerializer::class) val value: ImageData)
