/*
 * Serializable record of a file name, its size and a list of remote checksums.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class AssertChecksum(
    @Serializable(with = FeedInterningStringSerializer::class) private val file: String,
    private val size: Long,
    private val checksums: List<RemoteChecksum>,
)
