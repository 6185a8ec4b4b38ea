/*
 * Declares a single query that lists installed tools as ToolInfo values.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ToolInfo

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal interface InstalledToolProvider {
    fun getInstalledTools(): Iterable<ToolInfo>
}
