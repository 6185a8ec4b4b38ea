/*
 * Closed set of project actions; only OpenInFileManager carries data, a path.
 */
package com.jetbrains.toolbox.viewmodel.projects

import okio.Path

sealed interface ProjectAction {
    data object Hide : ProjectAction

    data class OpenInFileManager(val path: Path) : ProjectAction

    data object CollectLogs : ProjectAction
}
