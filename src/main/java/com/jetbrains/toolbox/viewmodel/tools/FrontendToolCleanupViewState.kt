/*
 * Immutable snapshot of the frontend tools offered for cleanup, each with its channel, build,
 * display name, disk size and optional last-use time.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.datetime.Instant

data class FrontendToolCleanupViewState(
    val tools: List<FrontendTool>,
) {
    /**
     * A null lastUsedAt means the entry has no last-use time.
     */
    data class FrontendTool(
        val channelId: ChannelId,
        val version: BuildNumber,
        val nameWithVersion: String,
        val totalSize: FileSize,
        val lastUsedAt: Instant?
    )
}
