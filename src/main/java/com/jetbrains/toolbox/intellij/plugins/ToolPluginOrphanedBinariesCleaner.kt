/*
 * Accepts successful download results registered from the Success constructor.
 */
package com.jetbrains.toolbox.intellij.plugins

interface ToolPluginOrphanedBinariesCleaner {
    fun register(result: PluginDownloadResult.Success)
}
