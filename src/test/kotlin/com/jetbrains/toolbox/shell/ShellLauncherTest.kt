/*
 * Builds a Linux shell launcher for a tool and runs it as a real process to check that the script
 * is executable, calls the tool's command and passes arguments through unchanged. The resolver
 * returns the ToolInfo's command as the executable path, and the same resolver is shared by the
 * generator and the creator. A second test checks that a command pointing to a missing file is
 * refused with IllegalStateException.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.creator.ShellLauncherCreatorImpl
import com.jetbrains.toolbox.shell.generator.LinuxCommonLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutablePathResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolverImpl
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/** A tool's shell launcher script is written executable and starts the tool with the given arguments. */
class ShellLauncherTest {
    private val fs = FileSystem.SYSTEM
    /**
     * The path resolver returns the tool's command, or throws IllegalStateException when the
     * command is null.
     */
    private val resolver = ExecutableResolverImpl(fs, ExecutablePathResolver { it.command ?: error("no command") })
    private val creator = ShellLauncherCreatorImpl("Toolbox Test 1.0", LinuxCommonLauncherGenerator("Toolbox Test 1.0", resolver), resolver, fs)

    @Test
    fun scriptLaunchesTheToolWithItsArguments() {
        val dir = Files.createTempDirectory("shell").toOkioPath()
        val out = dir / "args.txt"
        val command = dir / "tool" / "bin" / "idea.sh"
        fs.createDirectories(command.parent!!)
        // The tool writes all of its arguments, separated by spaces, to args.txt, so the test can
        // see what the launcher passed on.
        fs.write(command) { writeUtf8("#!/bin/sh\necho \"\$@\" > '$out'\n") }
        command.toFile().setExecutable(true)
        val launcher = dir / "scripts" / "idea"

        creator.createLauncher(ToolInfo(dir / "tool", command, ToolInfo.AppType.IntellijBased, "idea", false), launcher)

        assertTrue(launcher.toFile().canExecute())
        // The script must call the command with "$@" in quotes, so each argument is forwarded as
        // one word even when it contains a space.
        assertTrue(fs.read(launcher) { readUtf8() }.contains("\"$command\" \"\$@\""))
        // The arguments "a b" and "c" are sent as two separate arguments; the process must exit
        // with 0, and echo then writes "a b c".
        assertEquals(0, ProcessBuilder(launcher.toString(), "a b", "c").start().waitFor())
        assertEquals("a b c", fs.read(out) { readUtf8() }.trim())
    }

    @Test
    fun missingExecutableIsRefused() {
        val dir = Files.createTempDirectory("shell").toOkioPath()
        assertFailsWith<IllegalStateException> {
            // The command file none.sh is never created.
            creator.createLauncher(ToolInfo(dir, dir / "none.sh", ToolInfo.AppType.IntellijBased, "idea", false), dir / "idea")
        }
    }
}
