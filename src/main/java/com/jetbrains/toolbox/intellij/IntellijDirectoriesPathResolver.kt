/*
 * Declares suspending lookups of an IDE instance's configuration, plugins and logs directories,
 * each of which may yield null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.Path

interface IntellijDirectoriesPathResolver {
    suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance): Path?

    suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance): Path?

    suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path?
}
