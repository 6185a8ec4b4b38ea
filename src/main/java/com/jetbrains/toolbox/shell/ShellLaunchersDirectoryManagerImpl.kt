/*
 * Works out where shell launcher scripts go and checks directories a user might pick for them.
 * Settings flow into a display path, which is null when scripts are disabled and is otherwise the
 * custom location or the default, and then into a resolved Path. The default is chosen lazily:
 * /usr/local/bin on macOS when it exists and is writable, otherwise a "scripts" folder under the
 * data location. Construction migrates stored settings. Validation checks existence, kind,
 * writability and whether the directory is on PATH, counting directories this instance added
 * itself.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ShellScriptsSettings
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class ShellLaunchersDirectoryManagerImpl internal constructor(
    private val osIntegrationManager: OSIntegrationManager,
    private val settingsManager: SettingsManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val wellKnownPaths: WellKnownPaths,
    private val coroutineScope: CoroutineScope,
) : ShellLaunchersDirectoryManager {

    private val usrLocalBin = "/usr/local/bin".toPath()
    /**
     * Holds directories this instance got onto PATH, so later checks count them even when
     * shellEnvironment.path does not list them.
     */
    private val addedPaths = mutableSetOf<Path>()

    /**
     * A location that nullIfBlank turns into null falls back to the default directory's string, so
     * a blank custom location still yields a usable path.
     */
    private val displayPathState: StateFlow<String?> = settingsManager.settings.mapState {
        if (it.shellScripts.enabled)
            it.shellScripts.location?.nullIfBlank ?: defaultDirectory.toString() else null
    }

    override val launchersDirectory: StateFlow<Path?> = displayPathState.mapState { displayPath ->
        displayPath?.let { resolvePath(it) }
    }

    override val defaultDirectory: Path by lazy {
        // The lazy getter checks the file system, so the first read of defaultDirectory must
        // happen off the main thread, including the read made during construction.
        assertNotMainThread("FileSystem.exists() on macOS")
        if (OS.isMac() && fileSystem.exists(usrLocalBin) && fileSystem.isWritable(usrLocalBin)) {
            usrLocalBin
        } else {
            wellKnownPaths.toolboxDataLocation.resolve("scripts")
        }
    }

    private val settings: ShellScriptsSettings
        get() = settingsManager.settings.value.shellScripts

    override val launchersDirectoryDisplayPath: String?
        get() = displayPathState.value

    /**
     * When scripts are enabled with no stored location, the default is added to PATH and written
     * back as the location, so construction can touch the file system.
     */
    init {
        val oldLocation = settings.location

        if (settings.enabled) {
            if (oldLocation.isNullOrEmpty()) {
                addDefaultDirectoryToPath()
                updateSettings { ShellScriptsSettings(true, defaultDirectory.toString()) }
            }
        }

        // Compares against the value read before any update, so for null or "" nothing more is
        // written. "  ~/bin " becomes "~/bin", and "  " becomes "", which later falls back to the
        // default.
        val newLocation = oldLocation?.trim()
        if (newLocation != oldLocation) {
            updateSettings { it.copy(location = newLocation) }
        }
    }

    /**
     * Replaces only the shellScripts section of the settings and keeps every other section as it
     * was.
     */
    private fun updateSettings(function: (ShellScriptsSettings) -> ShellScriptsSettings) {
        settingsManager.updateSettings {
            it.copy(shellScripts = function(it.shellScripts))
        }
    }


    private fun currentResolvedPaths(): List<Path> = shellEnvironment.path + addedPaths

    /**
     * Returns early if the directory is already listed. A failure to create it is only logged, and
     * the PATH update is still attempted. The path is recorded only when addLocationToPath returns
     * true.
     */
    override fun addDefaultDirectoryToPath() {
        val path = defaultDirectory
        if (path in currentResolvedPaths()) {
            return
        }
        if (!fileSystem.exists(path)) {
            try {
                fileSystem.createDirectories(path)
            } catch (t: Throwable) {
                Logger.warn("Could not create default scripts directory: $path")
            }
        }

        val pathUpdated = osIntegrationManager.addLocationToPath(path)

        if (pathUpdated) {
            addedPaths += path
        }
    }

    /**
     * Resolves and validates the path inside the manager's own coroutine context rather than the
     * caller's.
     */
    override suspend fun validateDirectory(displayPath: String): ShellLaunchersDirectoryValidationResults = withContext(coroutineScope.coroutineContext) {
        validateShellPath(resolvePath(displayPath))
    }

    /**
     * The first failing check wins, so an existing regular file reports NotDirectory before
     * writability is tested. An empty path counts as Valid, and any thrown error yields
     * NotDirectory.
     */
    private fun validateShellPath(path: Path): ShellLaunchersDirectoryValidationResults {
        return try {
            when {
                path.toString().isEmpty() -> ShellLaunchersDirectoryValidationResults.Valid
                !fileSystem.exists(path) -> ShellLaunchersDirectoryValidationResults.NotExists
                !fileSystem.metadata(path).isDirectory -> ShellLaunchersDirectoryValidationResults.NotDirectory
                !fileSystem.isWritable(path) -> ShellLaunchersDirectoryValidationResults.NotWritable
                !isInPath(path) -> ShellLaunchersDirectoryValidationResults.NotInPath
                else -> ShellLaunchersDirectoryValidationResults.Valid
            }
        } catch (e: Throwable) {
            ShellLaunchersDirectoryValidationResults.NotDirectory
        }
    }

    private fun isInPath(file: Path): Boolean {
        return if (OS.isWindows()) {
            // on Windows, directory names are case-insensitive, so we should compare by a String representation
            currentResolvedPaths().any {
                it.toString().equals(file.toString(), ignoreCase = true)
            }
        } else {
            // Off Windows, the match uses Path equality, so a difference in letter case counts as
            // a different directory.
            file in currentResolvedPaths()
        }
    }

    /**
     * Only a leading "~/" is expanded, so "~/bin" becomes home/bin, while "~" alone or "~user" is
     * parsed literally. Other strings are parsed with normalization enabled.
     */
    private fun resolvePath(path: String): Path {
        return if (path.startsWith("~/"))
            wellKnownPaths.home.resolve(path.substring(2))
        else
            path.toPath(true)
    }
}
