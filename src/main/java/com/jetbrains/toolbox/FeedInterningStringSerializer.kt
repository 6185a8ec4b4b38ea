/*
 * Decodes strings and, unless interning is off, returns one shared instance for equal values;
 * encoding writes strings unchanged.
 */
package com.jetbrains.toolbox

import java.lang.ref.WeakReference
import java.util.WeakHashMap

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import org.jetbrains.annotations.VisibleForTesting

internal object FeedInterningStringSerializer : KSerializer<String> {

    /**
     * Keys and referents are weak, so an entry lapses once nothing else holds the string.
     */
    private val weakInterningMap = WeakHashMap<String, WeakReference<String>>()

    // Exposed to enable testing.
    @Volatile
    @VisibleForTesting
    private var useInterning = true

    override val descriptor: SerialDescriptor = String.serializer().descriptor

    override fun deserialize(decoder: Decoder): String {
        val baseString = decoder.decodeString()

        if (!useInterning) {
            return baseString
        }

        return baseString.intern()
    }

    private fun String.intern(): String =
        synchronized(weakInterningMap) {
            // WeakHashMap is not thread-safe, hence the lock; a collected referent makes get()
            // null, so the new string is returned.
            weakInterningMap.computeIfAbsent(this) { WeakReference<String>(it) }.get()
        } ?: this


    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }
}
