/*
 * Mirrors each ".cmd" shell launcher with an extensionless bash-compatible script in the same
 * directory, driven by launcher creation and removal events. Both handlers get the companion path
 * from one helper, which skips names lacking ".cmd" and paths without a parent. Any exception is
 * logged and not rethrown, so a failure here never reaches the caller that fired the event.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.generator.WindowsBashLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * For each installed tool we create an additional bash-compatible launcher on Windows besides the default .cmd launcher.
 */
internal class WindowsBashLaunchersManager(
    private val launcherGenerator: WindowsBashLauncherGenerator,
    private val fileSystem: FileSystem,
) : ShellLaunchersStateListener {

    override fun onShellLauncherCreated(tool: ToolInfo, file: Path) {
        try {
            val path = getAdditionalLauncherPath(file, "created") ?: return
            val content = launcherGenerator.generateShellScript(tool)
            // Passing false for mustCreate overwrites an existing companion script instead of
            // failing.
            fileSystem.write(path, false) {
                writeUtf8(content)
            }

            Logger.debug("Created additional shell launcher '${path.name}'")
        } catch (ex: Exception) {
            Logger.error(ex, "Unable to create additional launcher for '${file.name}'")
        }
    }

    override fun onShellLauncherRemoved(file: Path) {
        try {
            val path = getAdditionalLauncherPath(file, "removed") ?: return
            // okio's delete does not throw here when the file is already gone, since mustExist
            // defaults to false.
            fileSystem.delete(path)

            Logger.debug("Removed additional shell launcher '${path.name}'")
        } catch (ex: Exception) {
            Logger.error(ex, "Unable to remove additional launcher for '${file.name}'")
        }
    }

    private fun getAdditionalLauncherPath(file: Path, logAction: String): Path? {
        val originalName = file.name
        val additionalName = originalName.removeSuffix(".cmd")
        // removeSuffix returns the string unchanged when the suffix is absent: "idea.cmd" gives
        // "idea", but "idea.sh" stays equal and yields null.
        if (additionalName == originalName) {
            Logger.warn("Expecting launcher name '$originalName' to have '.cmd' extension. Additional launcher will not be $logAction.")
            return null
        }

        // Returns null when the launcher path has no parent directory.
        return file.parent?.resolve(additionalName)
    }
}
