/*
 * Extracts ZIP archives entry by entry into a destination directory through an okio FileSystem, as
 * a blocking call that coroutine cancellation can interrupt. Each entry name is first checked to
 * stay inside the destination. Then directories are created and file contents are streamed out. On
 * a real disk under Unix, symlinks are recreated after their targets are checked. When the file
 * system is the system one, timestamps are copied from each entry, and POSIX permissions are
 * copied from Unix-made entries.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.isSystem
import com.jetbrains.toolbox.common.io.toSeekableByteChannel
import com.jetbrains.toolbox.common.platform.OS
import kotlinx.coroutines.runInterruptible
import okio.FileSystem
import okio.Path
import okio.buffer
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.PosixFilePermission

/** ZIP file extractor with special handling for symlinks. */
@VisibleForTesting
class ZipExtractor(private val fileSystem: FileSystem) : NonStrippingExtractor {
  override fun getSupportedArchiveExtensions(): Set<FileExtension> =
    setOf(FileExtension("zip"))

  /**
   * Returns a new file created by resolving the child name against the base directory, ensuring
   * that the resulting path is within the destination directory.
   */
  @Throws(IOException::class)
  private fun ensureRelativePathInside(destinationDir: Path, childName: String): Path {
    // Every entry passes through here before anything is written, so the contains check alone
    // decides whether a name may escape the destination. A rejected name aborts the whole
    // extraction.
    val targetPath = destinationDir.resolve(childName)
    val targetPathParent = destinationDir
    if (!targetPathParent.contains(targetPath)) {
      throw IOException("Entry '$childName' is outside of the target dir '$destinationDir'")
    }
    return targetPath
  }

  /**
   * Makes sure the entire directory tree of this path exists. If the directory does not exists,
   * this method will try to create it. If this fails or the file system already contains file
   * at that location, an exception is thrown.
   */
  @Throws(IOException::class)
  private fun ensureDirectories(fileSystem: FileSystem, path: Path) {
    // An existing directory is accepted, since parents may already have been made for earlier
    // entries. A plain file at that path throws instead of being replaced.
    if (fileSystem.exists(path)) {
      if (!fileSystem.metadata(path).isDirectory) {
        throw IOException("Failed to create directory '$path': a file already exists")
      }
    } else {
      fileSystem.createDirectories(path)
    }
  }

  /**
   * Tests one three-bit group: 1 is execute, 2 is write and 4 is read. `who` completes enum names
   * such as OWNER_READ.
   */
  private fun MutableSet<PosixFilePermission>.addPermissions(who: String, mode: Int) {
    if (mode and 1 == 1) add(PosixFilePermission.valueOf("${who}_EXECUTE"))
    if (mode and 2 == 2) add(PosixFilePermission.valueOf("${who}_WRITE"))
    if (mode and 4 == 4) add(PosixFilePermission.valueOf("${who}_READ"))
  }

  /**
   * The low nine bits hold others, group and owner, three bits each. For example, 0755 gives owner
   * rwx, group r-x and others r-x. Higher file-type bits are never tested.
   */
  private fun permissionsFromMode(mode: Int) = mutableSetOf<PosixFilePermission>().apply {
    addPermissions("OTHERS", mode)
    addPermissions("GROUP", mode ushr 3)
    addPermissions("OWNER", mode ushr 6)
  }

  @Throws(IOException::class, InterruptedException::class)
  private fun unpackZip(fileSystem: FileSystem, zipPath: Path, outPath: Path) {
    fileSystem.openReadOnly(zipPath).use { fileHandle ->
      fileHandle.toSeekableByteChannel().use { channel ->
        ZipFile(channel).use { zipFile ->
          for (entry in zipFile.entries) {
            // runInterruptible interrupts this thread on cancellation. Checking (and clearing) the
            // flag here stops extraction before the next entry.
            if (Thread.interrupted()) throw InterruptedException()
            val name = entry.name
            val f = ensureRelativePathInside(outPath, name)
            if (entry.isDirectory) {
              ensureDirectories(fileSystem, f)
            } else {
              // A file entry may come without, or before, an entry for its parent directory, so
              // the parent is created here.
              ensureDirectories(fileSystem, f.parent!!)
              // Real links need the NIO paths of the system file system. Anywhere else, the link
              // is written as a plain file containing its target text.
              if (entry.isUnixSymlink && fileSystem.isSystem() && OS.isUnix()) {
                // the entry content is the symlink target
                val entryPath = f.toNioPath()
                val data = zipFile.getInputStream(entry).use(InputStream::readBytes)
                val target = String(data)
                // toRealPath follows links already created, and normalize removes `..`. As a
                // result, a target such as `../../etc` from `/out/a/link` resolves to `/etc` and
                // is rejected. An absolute target is checked as it stands.
                val resolvedTarget = entryPath.parent.toRealPath().resolve(target).normalize()
                if (!resolvedTarget.startsWith(outPath.toNioPath().toRealPath())) {
                  throw IOException(
                    "Symlink '$name' points to '$target' outside of the target dir '$outPath'"
                  )
                }
                // The link keeps the target text as stored in the entry, so relative links stay
                // relative. createSymbolicLink throws if the path already exists.
                Files.createSymbolicLink(entryPath, java.nio.file.Path.of(target))
              } else {
                if (entry.isUnixSymlink) {
                  Logger.warn(
                    "Creating the symlink '$f' as a simple file because the OS (${OS.type}) is not" +
                      " UNIX (then admin rights are needed) or/and the target FS ($fileSystem) is" +
                      " not SYSTEM"
                  )
                }

                // mustCreate makes a duplicate entry name or a pre-existing file throw instead of
                // being overwritten.
                fileSystem.sink(f, mustCreate = true).buffer().use { sink ->
                  sink.outputStream().use { out ->
                    zipFile.getInputStream(entry).use { input: InputStream ->
                      input.copyTo(out)
                    }
                  }
                }
              }
            }

            if (fileSystem.isSystem()) {
              // Symlinks keep their creation times. Any time the entry lacks is null, and setTimes
              // leaves that time unchanged.
              if (!Files.isSymbolicLink(f.toNioPath())) {
                val view = Files.getFileAttributeView(
                  f.toNioPath(),
                  BasicFileAttributeView::class.java,
                  LinkOption.NOFOLLOW_LINKS
                )
                view.setTimes(
                  entry.lastModifiedTime,
                  entry.lastAccessTime,
                  entry.creationTime
                )
              }

              // unixMode is only meaningful for entries made on Unix. Symlinks are skipped because
              // setPosixFilePermissions follows links and would change the target.
              if (OS.isUnix() && entry.platform == ZipArchiveEntry.PLATFORM_UNIX && !entry.isUnixSymlink) {
                val perm = permissionsFromMode(entry.unixMode)
                val nioPath = f.toNioPath()
                Files.setPosixFilePermissions(nioPath, perm)
              }
            } else {
              Logger.warn(
                "Skipping setting metadata for '$f' because the FS ($fileSystem) is not SYSTEM"
              )
            }
          }
        }
      }
    }
  }

  /**
   * runInterruptible turns a thread interrupt into coroutine cancellation, which is why unpackZip
   * polls Thread.interrupted between entries.
   */
  override suspend fun extract(archive: Path, destinationDirectory: Path) =
    runInterruptible {
      unpackZip(fileSystem, archive, destinationDirectory)
    }
}
