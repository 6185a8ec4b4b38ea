/*
 * Describes one channel backup as a serializable value: its directory, the build it holds, and
 * when it was made.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import okio.Path

/**
 * okio Path has no built-in kotlinx serializer, so directory is written through
 * OkioPathSerializer.
 */
@Serializable
data class ChannelBackupEntry(
    @Serializable(with = OkioPathSerializer::class)
    val directory: Path,

    val buildNumber: BuildNumber,

    val createdAt: Instant,
)
