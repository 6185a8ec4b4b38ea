/*
 * Converts ImageId to and from its id string, so each id persists as a bare string value.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.jetbrains.annotations.ApiStatus

/**
 * Serializes image ids as plain strings and reports every id it handles to [trackedImageIds].
 */
@ApiStatus.Internal
class PersistentImageIdSerializer : KSerializer<ImageId> {
    /**
     * A primitive string descriptor makes formats encode the id directly rather than as an object
     * with fields.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("imageId", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ImageId) {
        val id = value.id

        encoder.encodeString(id)

        // Because the channel is unlimited, trySend never suspends and does not fail for lack of
        // space, which keeps serialization non-blocking; its result is ignored.
        trackedImageIds.trySend(value)
    }

    override fun deserialize(decoder: Decoder): ImageId {
        return ImageId(decoder.decodeString()).also {
            // Deserialized ids are tracked as well, after being rebuilt from the decoded string.
            trackedImageIds.trySend(it)
        }
    }
}
