/*
 * Measures usable disk space at a path, creating missing directories when requested; calls must
 * run off the main thread.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread

import okio.Path

class StorageUtilsImpl : StorageUtils {
  override fun getFreeSpace(path: Path, createRequested: Boolean): Long {
    prepare(path, createRequested)
    // Gives 0 if the path does not exist.
    return path.toFile().usableSpace
  }

  private fun prepare(path: Path, createRequested: Boolean) {
    assertNotMainThread()

    val file = path.toFile()
    if (!file.exists() && createRequested) file.mkdirs()
  }
}
