/*
 * Wraps a data URL string as an inline serializable value using FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class DataUrl(@Serializable(with = FeedInterningStringSerializer::class) val value: String)
