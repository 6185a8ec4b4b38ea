/*
 * Renames a tool's macOS .app bundle during refresh so the directory name matches the user's
 * custom name, the plain tool name, or the tool name with its version. onRefresh picks the target
 * name. renameAppToOrNumbered adds a counter when that target is taken. renameAppTo refuses to
 * move an app that cannot be uninstalled, which the log treats as running, and otherwise moves it
 * atomically. It then returns a copy of the instance that points at the new directory.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ApplicationDirectorySideEffect
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class MacOSAppRenamer(
    private val fileSystem: FileSystem,
    private val toolUninstaller: ToolUninstaller,
) :
    OsIntegration, ToolRefreshHandler {
    override val sideEffects: List<SideEffect>
        get() = listOf(ApplicationDirectorySideEffect)

    /**
     * The instance comes back unchanged when the name already fits, the directory has no parent,
     * or the move is refused. For example, tool "Foo" version "2" installed as "Foo 7.app" becomes
     * "Foo.app" if that name is free.
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // will remove ".app" extension for pretty matching and renaming
        val currentName = toolInstance.channel.installationDirectory.name.removeSuffix(".app")

        // usually the Application directory
        val parentDir =
            toolInstance.channel.installationDirectory.parent ?: return toolInstance

        // if user has defined a custom name, just check if names match and rename app if not
        val customName = toolInstance.channel.customName?.trim()
        if (customName != null) {
            if (currentName == customName) {
                return toolInstance
            }

            return renameAppToOrNumbered(toolInstance, customName)
        }

        val toolAndVersionName = "${toolInstance.tool.toolName} ${toolInstance.tool.versionName}"
        // if we have the right name, then nothing to do
        if (currentName == toolAndVersionName || currentName == toolInstance.tool.toolName) {
            return toolInstance
        }

        // now we check if a clean "Name" app already exists
        val newDirectory = parentDir / "${toolInstance.tool.toolName}.app"
        // Candidates are tried in order: the plain name first, then the name with its version,
        // then numbered names.
        if (!fileSystem.exists(newDirectory)) { // easiest path
            return renameAppTo(toolInstance, newDirectory)
        }

        val nameAndVersionDir = parentDir / "$toolAndVersionName.app"
        if (!fileSystem.exists(nameAndVersionDir)) {
            return renameAppTo(toolInstance, nameAndVersionDir)
        }

        // Both "Foo.app" and "Foo 2.app" exist here, so the numbered search begins.
        return renameAppToOrNumbered(toolInstance, basename = toolInstance.tool.toolName)
    }

    private suspend fun renameAppToOrNumbered(
        toolInstance: ToolInstance,
        basename: String
    ): ToolInstance {
        val currentDirectory = toolInstance.channel.installationDirectory
        val parentDir = currentDirectory.parent ?: return toolInstance

        // n starts at 1 and is incremented before use, so numbering starts at 2: "Foo.app", "Foo
        // 2.app", "Foo 3.app". If the current directory is among the taken names, it already holds
        // a valid name and nothing moves.
        var newDirectory = parentDir / "$basename.app"
        var n = 1
        while (fileSystem.exists(newDirectory)) {
            if (currentDirectory == newDirectory) {
                return toolInstance
            }
            n++
            newDirectory = parentDir / "$basename $n.app"
        }

        return renameAppTo(toolInstance, newDirectory)
    }


    private suspend fun renameAppTo(
        toolInstance: ToolInstance,
        newDirectory: Path
    ): ToolInstance {
        // Any result other than Success aborts the rename.
        val uninstallResult = toolUninstaller.canUninstall(toolInstance)
        val currentDirectory = toolInstance.channel.installationDirectory
        if (uninstallResult != UninstallResult.Success) {
            Logger.warn("$currentDirectory is running, not renaming")
            return toolInstance
        }

        Logger.info("Renaming macOS app from $currentDirectory to $newDirectory")
        // Exceptions from atomicMove are not caught here and propagate to the caller.
        fileSystem.atomicMove(currentDirectory, newDirectory)
        // Only installationDirectory changes. Callers must use the returned instance, because the
        // old path no longer exists.
        return toolInstance.copy(
            channel = toolInstance.channel.copy(
                installationDirectory = newDirectory,
            )
        )
    }
}
