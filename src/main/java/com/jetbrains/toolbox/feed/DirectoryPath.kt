package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * Represents a directory name
 */
@Serializable
data class DirectoryPath(
        @Serializable(with = FeedInterningStringSerializer::class) val name: String
)
