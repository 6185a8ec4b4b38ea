package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessorImpl
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

/** The shell-scripts folder is added to PATH once, as an export line in the bash user's ~/.profile (kept as .bak). */
class PathLineTest {
    @Test
    fun scriptsFolderGoesOnceIntoProfile() = withProfile("# mine\n") { fs, dir, manager, profile ->
        assertTrue(manager.addLocationToPath(dir / "scripts"))
        assertTrue(manager.addLocationToPath(dir / "scripts"))
        val line = "export PATH=\"\$PATH:${dir / "scripts"}\""
        val text = fs.read(profile) { readUtf8() }
        assertTrue(text.startsWith("# mine\n"))
        assertEquals(1, text.lines().count { it == line })
        assertEquals("# mine\n", fs.read("$profile.bak".toPath()) { readUtf8() })
        assertFalse(manager.addLocationToPath(dir / "a:b"))
    }

    // The marked block ends the file, with no newline after it.
    @Test
    fun markedLineAtEndOfProfileIsReplaced() = withProfile("# mine\n# Added by Toolbox App\nexport PATH=\"\$PATH:/old\"") { fs, dir, manager, profile ->
        assertTrue(manager.addLocationToPath(dir / "scripts"))
        assertEquals("# mine\n# Added by Toolbox App\nexport PATH=\"\$PATH:${dir / "scripts"}\"", fs.read(profile) { readUtf8() })
    }

    /** Runs [block] for a bash user whose ~/.profile holds [text]; the profile and its .bak are removed after. */
    private fun withProfile(text: String, block: (FileSystem, Path, OSIntegrationManagerLinux, Path) -> Unit) {
        val fs = FileSystem.SYSTEM
        val dir = Files.createTempDirectory("path").toOkioPath()
        val profile = StandardPaths.home / ".profile"
        fs.createDirectories(StandardPaths.home)
        fs.write(profile) { writeUtf8(text) }
        try {
            block(fs, dir, bashUserManager(fs, dir), profile)
        } finally {
            fs.delete(profile)
            fs.delete("$profile.bak".toPath())
        }
    }

    /** The Linux integration of a bash user, logging under [dir]. */
    private fun bashUserManager(fs: FileSystem, dir: Path): OSIntegrationManagerLinux {
        val env = object : ShellEnvironment {
            override val path: List<Path> = emptyList()
            override fun findExecutable(name: String): Path? = null
            override fun get(name: String): String? = if (name == "SHELL") "/bin/bash" else null
        }
        return OSIntegrationManagerLinux(fs, CommandLine(emptyArray()), CoroutineScope(Dispatchers.IO), dir / "log", env, DotDesktopAccessorImpl(fs) {}, {}, {})
    }
}
