package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults

import kotlinx.coroutines.flow.StateFlow

import okio.Path

/**
 * Manager of the Shell Launcher directory; i.e. the one that is normally added to shell
 * PATH to make installed tools accessible from shell prompt.
 */
internal interface ShellLaunchersDirectoryManager {
    /**
     * The default directory that will be used as Shell Launcher directory unless changed by
     * user.
     */
    val defaultDirectory: Path

    /**
     * (Current, tracked) path of the Shell Launcher directory.
     */
    val launchersDirectory: StateFlow<Path?>

    /**
     * Adds the default launcher directory to the shell PATH.
     */
    fun addDefaultDirectoryToPath()

    /**
     * Takes the directory as entered text, before it is a Path. The result is nullable, so callers
     * must handle null as well as a validation result.
     */
    suspend fun validateDirectory(directory: String): ShellLaunchersDirectoryValidationResults?

    /**
     * Display representation of the currently defined launchers directory; `null` if there
     * isn't any.
     */
    val launchersDirectoryDisplayPath: String?
}
