package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.io.isWritable
import okio.FileSystem

/**
 * Checks whether the [Channel.installationDirectory] folder and its parent folder are writable.
 *
 * Returns `true` when both are writable, otherwise `false`.
 * Returns `false` when the installation directory has no parent.
 *
 * @param fileSystem the file system to check the write permission.
 */
fun Channel.canOverwriteInstallationDirectory(fileSystem: FileSystem): Boolean {
  // A root path has no parent, so it is always reported as not overwritable.
  val parentDir = installationDirectory.parent ?: return false
  // Replacing the directory changes entries in its parent. The directory itself is only checked
  // when the parent is writable.
  return fileSystem.isWritable(parentDir) && fileSystem.isWritable(installationDirectory)
}
