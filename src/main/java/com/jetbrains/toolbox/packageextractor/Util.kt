package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.io.safeAtomicMove
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.IOException

/**
 * Moves the contents of each top-level directory up into [destinationDirectory], [stripDirectories] times.
 * Stops as soon as a directory cannot be listed.
 */
fun FileSystem.stripDirectories(destinationDirectory: Path, stripDirectories: Int) {
  // Each pass lifts one level: with 2, a/b/file ends up as file directly in destinationDirectory.
  repeat(stripDirectories) {
    (listOrNull(destinationDirectory) ?: return).forEach { parent ->
      if (metadataOrNull(parent)?.isDirectory == true) {
        (listOrNull(parent) ?: return).forEach { child ->
          safeAtomicMove(child, destinationDirectory.resolve(child.name))
        }
        // A failed removal is only logged, so the remaining entries and passes still run.
        try {
          deleteRecursively(parent)
        }
        catch (e: IOException) {
          Logger.error("Failed to remove $parent: ${e.message}")
        }
      }
      else {
        safeAtomicMove(parent, destinationDirectory.resolve(parent.name))
      }
    }
  }
}
