/*
 * Handles a channel in the Installing state. It first prepares the target channel: for an update
 * it uninstalls the current build, with an optional backup, and for a fresh install it picks a
 * free directory. It then moves the unpacked build into place, builds the resulting InstalledTool
 * and passes it through every installer in priority order. A recovery tracker records each phase
 * so that an interrupted run can be resumed. A non-null stage marks a resume, which skips the
 * preparation step, and the MoveFinished stage also skips the move. Failures come back as
 * ChannelEvent failure values rather than as thrown exceptions.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import java.io.IOException
import kotlin.random.Random
import kotlin.random.nextULong
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class InstallingStateWorker(
    private val toolUninstaller: ToolUninstaller,
    private val localToolScanner: LocalToolScanner,
    private val toolInstanceHelper: ToolInstanceHelper,
    installers: List<ToolInstaller>,
    private val fileSystem: FileSystem,
    private val clock: Clock,
    private val os: OS.Type,
    private val settings: StateFlow<SelfSettings>,
    private val buildMapper: BuildMapper,
    private val trackerFactory: InstallationProgressTracker.Factory,
) : ChannelStateWorker<ChannelState.Installing> {

    /**
     * Sorting by priority fixes the order of the fold over installers at the end of handle.
     * sortedBy is stable, so installers with equal priority keep the order they were passed in.
     */
    private val installers = installers.sortedBy { it.priority }

    /**
     * Tells the caller which ChannelState subtype this worker accepts.
     */
    override val state = ChannelState.Installing::class

    /**
     * On success it returns Copied with the final channel and tool. Every failure path returns
     * InstallFailed or UninstallFailed instead, and the finally block reports installationFinished
     * on all exits, including the early returns.
     */
    override suspend fun handle(state: ChannelState.Installing): ChannelEvent {
        val selectedTool = state.tool
        val stage = state.stage
        // A stage is present only when an earlier attempt is being resumed. In that case
        // state.channel is used as it stands, and the uninstall or directory choice is not
        // repeated.
        val isResume = stage != null

        // The tracker is created before anything touches disk, so the build, target and unpacked
        // paths are recorded even if the first step fails.
        val recoveryTracker = trackerFactory.installationStarted(
            build = state.build,
            targetPath = state.channel.installationDirectory,
            unpackedPath = state.unpackedDirectory,
        )

        try {
            val channelToInstall = if (isResume) state.channel else when (selectedTool) {
                is InstalledTool -> {
                    val backupOptions = state.channel.backupOptions
                    val backupDirectory =
                        if(settings.value.backupLimit > 0 && backupOptions.entries.none { it.buildNumber == selectedTool.buildNumber }) {
                            // The random suffix keeps two backups of the same tool and build from
                            // landing in the same directory.
                            StandardPaths.toolboxBackupDir.resolve("${selectedTool.toolId}-${selectedTool.buildNumber}-${Random.nextULong()}")
                        } else {
                            null
                        }

                    // This is called even with null, so the tracker records that the backup phase
                    // began whether or not a directory will be written.
                    recoveryTracker.backupStarted(backupDirectory)

                    if (backupDirectory != null) {
                        Logger.info("Using '$backupDirectory' for backup")
                    }

                    // Any result other than Success aborts the whole install before the move,
                    // leaving the channel unchanged.
                    when (
                        val uninstallResult =
                            toolUninstaller.uninstall(ToolInstance(state.channel, selectedTool), backupDirectory)
                    ) {
                        is UninstallResult.Success -> {
                            recoveryTracker.backupFinished()
                            // The new backup entry is appended only after a successful uninstall,
                            // stamped with the injected clock, and the copied channel carries it
                            // into Copied.
                            state.channel.copy(
                                backupOptions = if (backupDirectory != null) {
                                    backupOptions.copy(
                                        entries = backupOptions.entries
                                            .plus(
                                                ChannelBackupEntry(
                                                    directory = backupDirectory,
                                                    buildNumber = selectedTool.buildNumber,
                                                    createdAt = clock.now(),
                                                )
                                            )
                                    )
                                } else {
                                    backupOptions
                                }
                            )
                        }
                        else -> {
                            Logger.warn("Couldn't uninstall $selectedTool from ${state.channel.installationDirectory}: $uninstallResult")
                            if (backupDirectory != null) {
                                // backup wasn't needed
                                try {
                                    // A failed delete is only logged, so UninstallFailed is still
                                    // returned.
                                    fileSystem.deleteRecursively(backupDirectory)
                                } catch (e: IOException) {
                                    Logger.error(e, "Cannot delete unnecessary backup directory $backupDirectory")
                                }
                            }

                            return ChannelEvent.UninstallFailed(uninstallResult)
                        }
                    }
                }
                is InstallingTool -> {
                    // A fresh install keeps the planned directory if it is free. Otherwise it
                    // switches to a numbered sibling so that existing files are not overwritten.
                    if (!fileSystem.exists(state.channel.installationDirectory)) {
                        state.channel
                    } else {
                        Logger.warn("${state.channel.installationDirectory} already exists, selecting new one")
                        // parent is null for a root path, which leads to
                        // CannotSelectInstallationDirectory.
                        val newInstallationDirectory = state.channel.installationDirectory.parent?.let { parentDir ->
                            allocateNewChannelDirectory(parentDir, state.build)
                        }

                        if (newInstallationDirectory != null) {
                            state.channel.copy(installationDirectory = newInstallationDirectory)
                        } else {
                            Logger.error("Cannot select installation directory for ${displayNameWithVersion(state.channel, state.tool)}")
                            return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.CannotSelectInstallationDirectory)
                        }
                    }
                }
            }

            val installationDirectory = channelToInstall.installationDirectory

            // The move is skipped only when resuming after a completed move. Every fresh run, and
            // every other stage, performs it.
            if (stage != ChannelEvent.ResumeInstallation.Stage.MoveFinished) {
                try {
                    recoveryTracker.moveStarted(installationDirectory)
                    // On macOS the unpacked directory may contain the .app bundle rather than be
                    // it, so resolveAppInTmpDir picks the path that is actually moved.
                    if (OS.isMac()) {
                        fileSystem.safeAtomicMove(
                            resolveAppInTmpDir(state.unpackedDirectory),
                            installationDirectory,
                            isResume
                        )
                    } else {
                        fileSystem.safeAtomicMove(state.unpackedDirectory, installationDirectory, isResume)
                    }
                    recoveryTracker.moveFinished()
                } catch (e: Exception) {
                    Logger.error(e, "Couldn't move ${state.unpackedDirectory} to $installationDirectory")

                    // The reason carries the target path so the failure can name it.
                    return ChannelEvent.InstallFailed(
                        FailedUpdate.Reason.Failed.CannotMoveFiles(installationDirectory.toString())
                    )
                }
            }

            val updatedTool = when (selectedTool) {
                is InstalledTool -> {
                    // For an update, the existing tool is merged with the new build and with
                    // whatever the scanner detects in the new directory. The scan result is passed
                    // on even when it is null.
                    val toolInstance = localToolScanner.scanTool(installationDirectory)
                    toolInstanceHelper.updateToolFromToolBuildAndDetected(
                        current = selectedTool,
                        newBuild = state.build,
                        detected = toolInstance
                    )
                }
                is InstallingTool -> {
                    // A fresh install prefers the scanned data. When the scanner finds nothing,
                    // the tool is built only from the feed build's metadata.
                    val installedTool = localToolScanner.scanTool(installationDirectory)
                    if (installedTool != null) {
                        val fromInstalled = toolInstanceHelper.createInstalledTool(
                            detected = installedTool,
                            availableTool = state.build.tool,
                            version = state.build.version,
                            build = state.build.build
                        )
                        fromInstalled
                    } else {
                        val extensions: List<ToolExtension> = selectedTool.extensions
                        var result = InstalledTool(
                            toolId = selectedTool.toolId,
                            toolName = selectedTool.toolName,
                            icon = state.build.version.icon,
                            versionName = state.build.version.name,
                            majorVersion = state.build.version.majorVersion,
                            buildNumber = state.build.build.id,
                            ordinalBuildNumber = buildMapper.getOrdinalBuildNumber(selectedTool.toolId, state.build.build.id),
                            launchCommandDefault = state.build.build.command,
                            supportsRemoteDevelopment = state.build.build.supportsRemoteDevelopment,
                            javaPath = null,
                            propertiesDetected = false,
                            fileAssociationsSupport = state.build.build.fileAssociationsSupport,
                            postInstall = state.build.build.postInstall,
                            preUninstall = state.build.build.preUninstall,
                            extensions = extensions,
                        )

                        // The result is null when the build has no embedded client. Otherwise it
                        // is the client's own command, falling back to the build's launch command.
                        // For example, an embedded client with a null command and a build command
                        // "run" gives "run".
                        val commandForTriggeringClientMode = state.build.build.embeddedClient?.let {
                            it.command ?: state.build.build.command
                        }

                        // replace an existing client extension, or add one
                        result = if (result.extensions.any { it is ClientToolExtension }) {
                            result.copy(
                                extensions = result.extensions.map {
                                    if (it is ClientToolExtension) {
                                        // Every existing client extension is replaced with one
                                        // holding the new command, and one is added when none
                                        // exists. The tool therefore always ends with at least one
                                        // client extension, whose command may be null.
                                        ClientToolExtension(clientLaunchCommand = commandForTriggeringClientMode)
                                    } else {
                                        it
                                    }
                                }
                            )
                        } else {
                            result.copy(
                                extensions = result.extensions
                                    .plus(ClientToolExtension(clientLaunchCommand = commandForTriggeringClientMode))
                            )
                        }
                        result
                    }
                }
            }

            // Each installer may return a changed tool, or null to leave the tool as it is. One
            // installer's output is the next one's input, in ascending priority.
            val addedTool = installers
                .fold(updatedTool) { tool, installer ->
                    installer.install(tool, state) ?: tool
                }

            return ChannelEvent.Copied(channelToInstall, addedTool)
        } catch (e: Exception) {

            // If the coroutine was cancelled, this rethrows, so cancellation propagates instead of
            // being reported as InstallFailed.
            currentCoroutineContext().ensureActive()

            Logger.error(e, "Couldn't install ${selectedTool.toolName} ${selectedTool.versionName}")

            return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToInstall(selectedTool.toolName))
        } finally {
            // This runs on every exit path, telling the tracker that this attempt is over.
            recoveryTracker.installationFinished()
        }
    }

    /**
     * Returns the first path that does not exist yet, trying indexes 1 to 128 in order. It returns
     * null when all 128 paths are already taken.
     */
    private fun allocateNewChannelDirectory(baseDirectory: Path, build: ToolBuild): Path? {
        val maxAttempts = 128
        for (i in 1..maxAttempts) {
            val nextDirectory = baseDirectory.resolve(build.directoryName(os, i))
            if (!fileSystem.exists(nextDirectory)) {
                return nextDirectory
            }
        }

        return null
    }

    private fun resolveAppInTmpDir(appInTmpDir: Path): Path {
        // listOrNull gives null when the path cannot be listed, and that case is treated like an
        // empty directory.
        val allFiles = fileSystem.listOrNull(appInTmpDir)

        if (allFiles.isNullOrEmpty())
            // An empty or unlistable directory is moved as it is.
            return appInTmpDir

        // .app folder has files in ./Contents/* as the root directory, this check prevents nesting
        if (allFiles.size == 1 && allFiles.single().name == "Contents" && fileSystem.metadataOrNull(allFiles.single())?.isDirectory == true) {
            return appInTmpDir
        }

        // Otherwise the first entry whose name ends in .app is moved. For example, a directory
        // holding Foo.app and readme gives Foo.app. If there are several bundles, listing order
        // decides which one is picked, and if there is none the directory itself is used.
        return allFiles.firstOrNull {
            it.name.endsWith(".app")
        } ?: appInTmpDir
    }
}
