/*
 * Unpacks a macOS disk image by attaching it read-only with hdiutil at a temporary mount point,
 * copying out one directory chosen by resolveDirToCopy, then force-detaching the image and
 * deleting the mount point. The finally block runs detach and delete even when attach or copy
 * fails. Failures in that cleanup are only logged, so they never hide the original error.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.minutes

class MacOsDmgExtractor(private val fileSystem: FileSystem, private val processRunner: ProcessRunner,   private val shellEnvironment: ShellEnvironment, private val fileUtils: FileUtils) : NonStrippingExtractor {
    override fun getSupportedArchiveExtensions() = setOf(FileExtension("dmg"))

    override suspend fun extract(archive: Path, destinationDirectory: Path) {
        // Falls back to the fixed system path when the shell environment does not locate hdiutil.
        val hdiUtil = shellEnvironment.findExecutable("hdiutil") ?: "/usr/bin/hdiutil".toPath()

        // The mount point name comes from the archive name, so "IDE.dmg" gives "toolbox-dmg-IDE"
        // and a later run on the same file reuses this directory.
        val mountedDir = fileUtils.getTempDirectory("toolbox-dmg-${archive.name.removeSuffix(".dmg")}")

        try {
            Logger.info("Mounting image into $mountedDir")

            // unmounting in case of previous failed
            if (fileSystem.exists(mountedDir) && fileSystem.list(mountedDir).isNotEmpty()) {
                processRunner.executeProcessAndWait(
                    hdiUtil.toFile(),
                    listOf("detach", "-force", mountedDir.toString()),
                    timeout = 1.minutes
                )
            }
            fileSystem.createDirectory(mountedDir)

            // The volume is attached at mountedDir rather than a default location, so the
            // following copy can read it from there.
            processRunner.runProcessCancellable(
                hdiUtil,
                listOf(
                    "attach",
                    "-readonly",
                    "-noautoopen",
                    "-noautofsck",
                    "-noverify",
                    "-nobrowse",
                    "-mountpoint",
                    mountedDir.toString(),
                    archive.toString()
                )
            )

            fileSystem.copyRecursively(resolveDirToCopy(mountedDir), destinationDirectory)
        } finally {
            try {
                processRunner.executeProcessAndWait(
                    hdiUtil.toFile(),
                    listOf("detach", "-force", mountedDir.toString()),
                    timeout = 1.minutes
                )
                // Runs only if detach did not throw; otherwise the directory is left in place and
                // the error is logged.
                fileSystem.delete(mountedDir)
            } catch (e: Exception) {
                Logger.error(e, "Cannot unmount dmg $mountedDir")
            }
        }
    }

    /**
     * An empty or unlistable mount gives the whole mount; a lone "Contents" directory gives that
     * directory; otherwise the first ".app" entry is used, so ["Foo.app", "README"] gives Foo.app,
     * and with none the whole mount is used.
     */
    private fun resolveDirToCopy(mountedDir: Path): Path {
        val contents = fileSystem.listOrNull(mountedDir)
        if (contents.isNullOrEmpty()) {
            return mountedDir
        }

        if (contents.size == 1 && contents.single().name == "Contents" && fileSystem.metadataOrNull(contents.single())?.isDirectory == true) {
            return contents.single()
        }

        return contents.firstOrNull { it.name.endsWith(".app") } ?: mountedDir
    }
}
