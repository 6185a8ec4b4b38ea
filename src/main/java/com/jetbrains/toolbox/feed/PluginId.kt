/*
 * Gives a plugin id its own type; it serializes as the bare id string.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PluginId(
    @Serializable(with = FeedInterningStringSerializer::class)
    val id: String,
) {
    /**
     * Prints the bare id.
     */
    override fun toString(): String = id
}
