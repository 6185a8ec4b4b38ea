/*
 * Inline, serializable wrapper around a feed application type string.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ApplicationType(@Serializable(with = FeedInterningStringSerializer::class) val value: String) {
    /**
     * Prints the bare string, not the wrapper.
     */
    override fun toString(): String {
        return value
    }
}
