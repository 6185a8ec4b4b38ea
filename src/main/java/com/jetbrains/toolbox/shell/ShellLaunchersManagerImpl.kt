/*
 * Keeps launcher files in a launchers directory in step with the installed tools, using two
 * coroutines started at construction. One follows changes of the directory path: it clears
 * launchers from the previous directory and creates launchers for visible tools in the new one.
 * The other follows tool state transitions and creates, replaces or removes single launchers. Both
 * take directoryLock around every directory read and file change, so a directory switch and a
 * per-tool update never interleave. A failing launcher is logged and skipped, and listeners hear
 * only of successful creations and removals.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okio.FileSystem
import okio.Path

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class ShellLaunchersManagerImpl(
    private val directoryManager: ShellLaunchersDirectoryManager,
    private val toolManager: ToolManager,
    private val shellLauncherCreator: ShellLauncherCreator,
    private val shellLauncherNameResolver: ShellLauncherNameResolver,
    private val toolProvider: InstalledToolProvider,
    private val fileSystem: FileSystem,
    private val listeners: Iterable<ShellLaunchersStateListener>,
    coroutineScope: CoroutineScope
) {
    private val directoryLock = Mutex()

    init {
        coroutineScope.launch {
            var oldPath: Path? = null
            // collectLatest cancels an unfinished block when a newer path arrives. oldPath is
            // assigned only at the end of a block, so after a cancelled switch the last completed
            // directory is still the one cleaned up.
            directoryManager.launchersDirectory.collectLatest { currentPath ->
                directoryLock.withLock {
                    // Lazy, so the tool list is fetched at most once per path, and not at all when
                    // both the old and the new path are null.
                    val installedTools by lazy { toolProvider.getInstalledTools() }

                    // On the first emission oldPath is null, so nothing is removed.
                    oldPath?.let {
                        removeOldLaunchers(it, installedTools)
                    }
                    if (currentPath != null) {
                        // Hidden tools must not keep launchers in the new directory
                        val (hiddenTools, visibleTools) = installedTools.partition { it.hidden }
                        if (hiddenTools.isNotEmpty()) {
                            removeOldLaunchers(currentPath, hiddenTools)
                        }
                        createLaunchers(currentPath, visibleTools)
                    }

                    oldPath = currentPath
                }
            }
        }

        coroutineScope.launch {
            // Each transition is destructured into old state, new state and event. Any event other
            // than the four matched kinds is ignored.
            toolManager.transitions.collect { (oldState, newState, changeEvent) ->
                when (changeEvent) {
                    is ChannelEvent.Installed -> handleToolInstalled(changeEvent.toolInstance)
                    is ChannelEvent.ToolInstanceChanged,
                    is ChannelEvent.Refreshed -> handleToolChanged(oldState.toToolInstanceOrNull(), newState.toToolInstanceOrNull())
                    is ChannelEvent.Uninstalled -> oldState.toToolInstanceOrNull()?.let { handleToolUninstalled(it) }
                    else -> {
                        /* NOOP */
                    }
                }
            }
        }
    }

    /**
     * Name and location are compared before taking the lock, so nothing is done when neither
     * changes. For example, a rename from "a" to "b" in the same directory removes "a" and creates
     * "b". If either side is null or has no resolvable name, only the other half runs.
     */
    private suspend fun handleToolChanged(oldState: ToolInstance?, newState: ToolInstance?) {
        val oldName = oldState?.let { shellLauncherNameResolver.resolveName(it) }
        val newName = newState?.let { shellLauncherNameResolver.resolveName(it) }

        val oldLocation = oldState?.channel?.installationDirectory
        val newLocation = newState?.channel?.installationDirectory

        if (oldName == newName && oldLocation == newLocation) {
            return
        }

        directoryLock.withLock {
            // The return leaves the whole function, since withLock is inline. A null directory
            // means there are no launchers to keep.
            val directory = directoryManager.launchersDirectory.value ?: return

            oldName?.let { oldState?.toToolInfo(oldName)?.let { removeLauncher(directory, it) } }
            newName?.let { newState?.toToolInfo(newName)?.let { createLauncher(directory, it) } }
        }
    }

    private suspend fun handleToolInstalled(state: ToolInstance) {
        // A null result means no launcher name resolves, so the tool gets no launcher.
        val toolInfo = state.toToolInfo() ?: return

        directoryLock.withLock {
            val directory = directoryManager.launchersDirectory.value ?: return
            createLauncher(directory, toolInfo)
        }
    }

    private suspend fun handleToolUninstalled(state: ToolInstance) {
        val toolInfo = state.toToolInfo() ?: return

        directoryLock.withLock {
            val directory = directoryManager.launchersDirectory.value ?: return
            removeLauncher(directory, toolInfo)
        }
    }

    private fun createLaunchers(launchersDirectory: Path, tools: Iterable<ToolInfo>) {
        Logger.info("Updating shell launchers in $launchersDirectory")

        tools.forEach { createLauncher(launchersDirectory, it) }
    }

    private fun removeOldLaunchers(launchersDirectory: Path, tools: Iterable<ToolInfo>) {
        Logger.info("Removing shell launchers from $launchersDirectory")

        tools.forEach { removeLauncher(launchersDirectory, it) }
    }

    private fun createLauncher(launchersDirectory: Path, tool: ToolInfo) {
        // This check covers every caller, so hidden tools never get a launcher, including on
        // install or change.
        if (tool.hidden) {
            return
        }

        // Errors are caught per launcher, so one failure doesn't stop the loop in createLaunchers.
        // Listeners are notified only after the creator returns.
        try {
            val launcherPath = launchersDirectory.resolve(tool.launcherName)
            shellLauncherCreator.createLauncher(tool, launcherPath)
            listeners.forEach { it.onShellLauncherCreated(tool, launcherPath) }
        } catch (e: Exception) {
            Logger.error(
                e,
                "Unable to create shell launcher '${tool.launcherName}' for ${tool.getFullPath()}"
            )
        }
    }

    private fun removeLauncher(launchersDirectory: Path, tool: ToolInfo) {
        try {
            val launcherPath = launchersDirectory.resolve(tool.launcherName)
            fileSystem.delete(launcherPath)
            Logger.debug("Removed shell launcher '${tool.launcherName}' for ${tool.getFullPath()}")
            listeners.forEach { it.onShellLauncherRemoved(launcherPath) }
        } catch (e: Exception) {
            Logger.error(
                e,
                "Unable to remove shell launcher '${tool.launcherName}' linked to ${tool.getFullPath()}"
            )
        }
    }

    /**
     * Used only in log messages and prefers the command over the install directory.
     */
    private fun ToolInfo.getFullPath() = command ?: installDir

    /**
     * The default resolves the name from this instance. handleToolChanged passes the name it
     * already resolved, so it is not resolved twice. A null name gives a null result.
     */
    private fun ToolInstance.toToolInfo(launcherName: String? = shellLauncherNameResolver.resolveName(this)) =
        launcherName
            ?.let { ToolInfo.of(this, it) }
}
