/*
 * Wraps an IDE identifier string as a serializable inline value class.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class IdeId(val id: String)
