package com.jetbrains.toolbox.viewmodel.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import kotlinx.datetime.Instant

/**
 * The view state for the leftover IDE info about the disk usage.
 *
 * @param fileManagerName the name of the associated file manager.
 * @param tools the list of the remaining info about the leftover tools.
 */
data class LeftoverIDEDirectoriesViewState(
    val fileManagerName: String?,
    val tools: List<ToolWithInfo>
) {

    /**
     * The collected info about the [tool].
     *
     * @param tool the instance of the related tool.
     * @param paths the paths to the directories associated with the tool.
     * @param totalSize the total size of the directories.
     * @param lastModifiedAt the latest modification date/time for the directories.
     */
    data class ToolWithInfo(
        val tool: LeftoverTool,
        val paths: List<String>,
        val totalSize: FileSize,
        val lastModifiedAt: Instant
    )
}
