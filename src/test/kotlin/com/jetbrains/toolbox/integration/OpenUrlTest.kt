/*
 * Places an executable script named xdg-open in a temporary folder that the environment object
 * reports as PATH. It then opens URLs and a file path through OSIntegrationManagerLinux. The
 * script records its arguments in a file, which the test polls to see what was opened. openUrl
 * gives a deferred whose result is null when the URL was passed on and non-null when it was
 * refused.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessorImpl
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

/** A URL opens through the system opener (xdg-open) found on PATH; a URL with forbidden characters is refused; a file is shown by opening its folder. */
class OpenUrlTest {
    @Test
    fun urlGoesToXdgOpen() = runBlocking<Unit> {
        val fs = FileSystem.SYSTEM
        val dir = Files.createTempDirectory("open").toOkioPath()
        val out = dir / "opened.txt"
        val opener = dir / "xdg-open"
        // The script writes to a .tmp file and renames it, so a read never sees half-written
        // output.
        fs.write(opener) { writeUtf8("#!/bin/sh\necho \"\$@\" > '$out.tmp' && mv '$out.tmp' '$out'\n") }
        opener.toFile().setExecutable(true)
        val env = object : ShellEnvironment {
            override val path: List<Path> = listOf(dir)
            // findExecutable only sees files inside dir, so this xdg-open is the one the manager
            // reaches.
            override fun findExecutable(name: String): Path? = (dir / name).takeIf { fs.exists(it) }
            override fun get(name: String): String? = null
        }
        val manager = OSIntegrationManagerLinux(fs, CommandLine(emptyArray()), CoroutineScope(Dispatchers.IO), dir / "log", env, DotDesktopAccessorImpl(fs) {}, {}, {})

        assertNull(manager.openUrl("https://example.com/page?x=1").await())
        // Polls up to 100 times at 50 ms for the script's output.
        repeat(100) { if (!fs.exists(out)) Thread.sleep(50) }
        assertEquals("https://example.com/page?x=1", fs.read(out) { readUtf8() }.trim())
        // A space in the URL gets a non-null result.
        assertNotNull(manager.openUrl("https://example.com/a b").await())
        // A file: URL also gets a non-null result.
        assertNotNull(manager.openUrl("file:///etc/passwd").await())

        // The earlier output is deleted so the poll below waits for this call.
        fs.delete(out)
        manager.openPath(dir / "toolbox.log")
        repeat(100) { if (!fs.exists(out)) Thread.sleep(50) }
        // Opening a file path hands xdg-open its parent folder, here dir itself.
        assertEquals(dir.toString(), fs.read(out) { readUtf8() }.trim())
    }
}
