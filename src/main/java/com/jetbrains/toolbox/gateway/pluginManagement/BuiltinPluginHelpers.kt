/*
 * Holds two helpers for built-in plugins. One builds a PluginDescription with a fixed organization
 * and no authors. The other extracts a zip archive onto a file system. unzip opens the archive as
 * an okio zip FileSystem, walks it recursively from its root and maps each entry below targetDir.
 * It rejects any entry whose normalized path falls outside that directory. JvmName makes Java
 * callers reach these top-level functions through the BuiltinPluginsKt class.
 */
@file:JvmName("BuiltinPluginsKt")

package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.gateway.PluginOrganization
import okio.BufferedSource
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.openZip
import org.tinylog.kotlin.Logger
import java.io.IOException

/**
 * The unnamed trailing null fills PluginDescription's last constructor parameter.
 */
internal fun createPluginDescription(name: String, description: String): PluginDescription {
  return PluginDescription(
    name = name,
    description = description,
    organization = PluginOrganization(
      name = "Acme Tools",
      url = "https://www.acme.example/",
    ),
    authors = emptyList(),
    null,
  )
}

/**
 * Extracts every file of [zipFile] into [targetDir] and returns the extracted files (directories are not listed).
 */
fun unzip(fileSystem: FileSystem, zipFile: Path, targetDir: Path): List<Path> {
  val unzippedFiles = mutableListOf<Path>()

  try {
    val zippedFileSystem = fileSystem.openZip(zipFile)
    zippedFileSystem.listRecursively("/".toPath()).forEach { zippedFile ->
      val baseDir = targetDir.normalized()
      // The entry path's leading slash is stripped so it resolves relative to targetDir, and
      // normalize folds any ".." segments.
      val targetFile =
        targetDir.resolve(zippedFile.toString().removePrefix("/"), normalize = true)
      // Containment check: resolving "../x" against /a/b normalizes to /a/x. Its segments [a, x]
      // do not start with [a, b], so the entry is refused. An entry on a different root is refused
      // as well.
      if (targetFile.root != baseDir.root ||
        targetFile.segments.size < baseDir.segments.size ||
        targetFile.segments.subList(0, baseDir.segments.size) != baseDir.segments
      ) {
        throw IOException("Zip entry $zippedFile lies outside $targetDir")
      }
      if (zippedFileSystem.metadata(zippedFile).isDirectory) {
        fileSystem.createDirectories(targetFile)
      } else {
        // Parents are created first because a file entry may come before its directory entry, or
        // have no directory entry at all.
        fileSystem.createDirectories(targetFile.parent!!)
        // The whole entry is read into memory. It is then written with mustCreate = false, so an
        // existing file at that path is overwritten.
        val content =
          zippedFileSystem.source(zippedFile).buffer().use(BufferedSource::readByteArray)
        fileSystem.sink(targetFile, false).buffer().use { it.write(content); }
        unzippedFiles.add(targetFile)
      }
    }
  } catch(e: Exception) {
    // Any failure, including the containment IOException, is logged and rethrown wrapped with its
    // cause. Files written before the failure stay on disk.
    Logger.error(e, "Failed to unzip $zipFile to $targetDir")
    throw IOException("Failed to unzip plugin", e)
  }

  return unzippedFiles
}
