/*
 * Picks a creator from the tool's type and hands the call to it. IntelliJ-based tools always get a
 * script from the injected generator. Fleet gets a batch script on Windows and a symlink to its
 * resolved executable on Linux and Mac. Each creator is built once, when it is first needed.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsCommonLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class ShellLauncherCreatorImpl(
        private val applicationFullNameVersion: String,
        private val intellijLauncherGenerator: ShellLauncherGenerator,
        private val fleetExecutableResolver: ExecutableResolver,
        private val fileSystem: FileSystem
) : ShellLauncherCreator {

    private val intellijLauncherCreator by lazy { ScriptCreator(intellijLauncherGenerator, fileSystem) }

    private val fleetLauncherCreator by lazy {
        // The branch follows the running system, read only when Fleet's creator is first
        // requested.
        when (OS.type) {
            OS.Type.Windows -> ScriptCreator(
                    WindowsCommonLauncherGenerator(applicationFullNameVersion, fleetExecutableResolver),
                    fileSystem
            )
            OS.Type.Linux,
            OS.Type.Mac -> SymlinkCreator(fleetExecutableResolver, fileSystem)
        }
    }

    override fun createLauncher(tool: ToolInfo, file: Path) {
        getCreator(tool.appType).createLauncher(tool, file)
        // The message is logged only after the creator returns, so a failed check or I/O error
        // skips it.
        Logger.debug("Shell script for $tool is created: $file")
    }

    private fun getCreator(type: ToolInfo.AppType) = when (type) {
        ToolInfo.AppType.IntellijBased -> intellijLauncherCreator
        ToolInfo.AppType.Fleet -> fleetLauncherCreator
    }
}
