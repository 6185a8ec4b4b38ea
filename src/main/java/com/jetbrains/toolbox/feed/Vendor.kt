/*
 * Serializable vendor record: id is required, while name may be absent from input and then
 * defaults to empty.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class Vendor(@Serializable(FeedInterningStringSerializer::class) val id: String, @Serializable(FeedInterningStringSerializer::class) val name: String = "")
