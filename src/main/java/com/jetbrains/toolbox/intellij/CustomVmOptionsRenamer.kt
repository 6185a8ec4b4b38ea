/*
 * Moves a custom .vmoptions file when a refresh changes a tool's installation directory. onRefresh
 * compares the initial and refreshed instances and checks the channel's IntelliJ extension. It
 * then calls moveVmOptionsToNewDirectory, which resolves the old and new paths with
 * getVmoptionsPath and moves the file. The refreshed instance is returned unchanged.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsFileLocationSideEffect
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tools.model.ApplicationDirectorySideEffect
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem
import org.tinylog.kotlin.Logger

class CustomVmOptionsRenamer(private val fileSystem: FileSystem) : ToolRefreshHandler {
    override val sideEffects: List<SideEffect>
        get() = listOf(VmOptionsFileLocationSideEffect)

    /**
     * Ordered after ApplicationDirectorySideEffect, because the new vmoptions path is derived from
     * the refreshed instance's installation directory.
     */
    override val runAfter: List<SideEffect>
        get() = listOf(ApplicationDirectorySideEffect)

    override suspend fun onRefresh(toolInstance: ToolInstance, initial: ToolInstance): ToolInstance {
        // Nothing is moved unless the installation directory actually differs between the two
        // instances.
        if (initial.channel.installationDirectory != toolInstance.channel.installationDirectory) {
            toolInstance.channel.getIntellij()?.let {
                // Only custom locations are moved. When defaultVmOptionsLocation is true, or the
                // channel has no IntelliJ extension, nothing is done.
                if (!it.defaultVmOptionsLocation) {
                    moveVmOptionsToNewDirectory(toolInstance, initial)
                }
            }
        }
        return toolInstance
    }

    private fun moveVmOptionsToNewDirectory(next: ToolInstance, prev: ToolInstance) {
        // The method returns silently if either path cannot be resolved or if no file exists at
        // the old path.
        val currentVmOptionsPath = prev.getVmoptionsPath() ?: return
        if (fileSystem.exists(currentVmOptionsPath)) {
            val newVmOptionsPath = next.getVmoptionsPath() ?: return
            Logger.info("Moving custom .vmoptions from $currentVmOptionsPath to $newVmOptionsPath")
            // Okio's atomicMove throws if the move cannot be done atomically, and that exception
            // propagates out of onRefresh.
            fileSystem.atomicMove(currentVmOptionsPath, newVmOptionsPath)
        }
    }

    // Only the variant that also receives the initial instance is supported
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance =
        error("Should not be called")
}
