/*
 * Maps a tool instance to an optional path of its logs directory.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface FleetDirectoriesPathResolver {
  fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path?
}
