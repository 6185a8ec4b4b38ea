/*
 * Wraps a product code string from the feed in an inline class, serialized as that bare string.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class IntelliJProductCode(
    @Serializable(with = FeedInterningStringSerializer::class)
    val code: String
)
