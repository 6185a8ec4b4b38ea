package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

/** The backup directories each channel keeps (its backup entries), for channels that have any. */
fun ToolManager.getBackupDirectories(): Map<ChannelId, Set<Path>> =
    model.value.mapValues { (_, state) -> state.channel.backupOptions.entries.map { it.directory }.toSet() }
        .filterValues { it.isNotEmpty() }
