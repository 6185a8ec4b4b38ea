package com.jetbrains.toolbox.intellij.plugins

import java.lang.ref.Cleaner

import okio.FileSystem

import org.tinylog.kotlin.Logger

class ToolPluginOrphanedBinariesCleanerImpl(private val fileSystem: FileSystem, private val cleaner: Cleaner) : ToolPluginOrphanedBinariesCleaner {
    /**
     * Deletes the downloaded path once the given [PluginDownloadResult.Success] object
     * is no longer reachable and has been garbage collected.
     */
    override fun register(success: PluginDownloadResult.Success) {
        // Read the path up front. The cleanup lambda must not capture success itself, or the
        // object stays reachable and the action never runs.
        val path = success.path
        cleaner.register(success) {
            Logger.debug("Cleaning up garbage collected download PluginDownloadResult.Success $path")
            // A failed delete is only logged.
            try {
                path?.let { p ->
                    fileSystem.deleteRecursively(p)
                    Logger.debug("Deleted dir under $p")
                }
            } catch (e: Exception) {
                Logger.error(e, "Failed to clean up $path")
            }
        }
    }
}
