/*
 * Runs OSIntegrationManagerLinux.performStartupTasks with an install-mode command line against a
 * temporary source folder and target folder. Afterwards it checks three things: the target holds
 * the new executable, the old file is gone, and the relaunched program got the expected arguments.
 * The executables are shell scripts that record their arguments in a file by writing to a .tmp
 * name and renaming it. The environment object finds nothing on PATH and no variables.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessorImpl
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

/** `--install --install-target T --install-source S` swaps the extracted tarball's bin in for the old T and relaunches from there. */
class InstallModeTest {
    @Test
    fun tarballInstallCopiesBinAndRelaunches() {
        val fs = FileSystem.SYSTEM
        val dir = Files.createTempDirectory("install").toOkioPath()
        val source = dir / "extracted"
        // The target already exists with an old file, which the install must remove.
        val target = dir / "data" / "bin"
        val out = dir / "relaunched.txt"
        // The relaunch looks the new binary up under the running executable's name.
        val runningName = java.nio.file.Path.of("/proc/self/exe").toRealPath().fileName.toString()
        fs.createDirectories(source / "bin")
        fs.createDirectories(target)
        fs.write(target / "old-build.txt") { writeUtf8("old") }
        // The script is written under both the product name and the running executable's name. The
        // set keeps a single entry when the two names are equal.
        for (name in setOf("jetbrains-toolbox", runningName)) {
            // echo writes to the .tmp file and mv then renames it, so the output file only appears
            // once it is complete.
            fs.write(source / "bin" / name) { writeUtf8("#!/bin/sh\necho \"\$@\" > '$out.tmp' && mv '$out.tmp' '$out'\n") }
            (source / "bin" / name).toFile().setExecutable(true)
        }
        val env = object : ShellEnvironment {
            override val path: List<Path> = emptyList()
            override fun findExecutable(name: String): Path? = null
            override fun get(name: String): String? = null
        }
        val commandLine = CommandLine(arrayOf("--install", "--install-target", target.toString(), "--install-source", source.toString()))
        val manager = OSIntegrationManagerLinux(fs, commandLine, CoroutineScope(Dispatchers.IO), dir / "log", env, DotDesktopAccessorImpl(fs) {}, {}, {})
        // The settings callback stores whatever is saved. It stays null when nothing is recorded.
        var saved: SelfSettings? = null

        assertTrue(manager.performStartupTasks(SelfSettings(), Clock.System) { saved = it })

        assertTrue((target / "jetbrains-toolbox").toFile().canExecute())
        assertTrue(!fs.exists(target / "old-build.txt"))
        assertNull(saved, "a successful install records no failed update")
        // The relaunch is asynchronous, so the test polls up to 100 times at 50 ms, about five
        // seconds, for the output file.
        repeat(100) { if (!fs.exists(out)) Thread.sleep(50) }
        // The relaunched script receives --wait-for-pid with this JVM's pid, followed by
        // --update-successful.
        assertEquals("--wait-for-pid ${ProcessHandle.current().pid()} --update-successful", fs.read(out) { readUtf8() }.trim())
    }
}
