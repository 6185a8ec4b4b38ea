package com.jetbrains.toolbox.viewmodel.diskUsage

import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/**
 * The view model for the leftover IDE directories.
 */
interface LeftoverIDEDirectoriesViewModel {
    /**
     * The view state containing the info about remaining IDEs and the file manager.
     */
    val state: StateFlow<LeftoverIDEDirectoriesViewState>

    /**
     * Removes the leftover directories for the specified [leftoverTool]. The [eventGenerator] contains the info about the element that is used to delete its leftover data.
     */
    fun cleanLeftoverDirectories(leftoverTool: LeftoverTool, eventGenerator: FusEnums.UIGenerator)

    /**
     * Removes all the leftover tool directories. The [eventGenerator] contains the info about the element that is used to delete its leftover data.
     */
    fun cleanAllLeftoverDirectories(eventGenerator: FusEnums.UIGenerator)

    /**
     * Opens the file manager for the specified [path].
     */
    fun openInFileManager(path: Path)
}
