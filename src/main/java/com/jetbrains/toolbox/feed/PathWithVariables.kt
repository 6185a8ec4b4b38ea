/*
 * Gives a path string its own type; as an inline class it serializes as the bare string.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PathWithVariables(
    @Serializable(with = FeedInterningStringSerializer::class)
    val value: String,
) {
    /**
     * Prints the raw path.
     */
    override fun toString(): String = value
}
