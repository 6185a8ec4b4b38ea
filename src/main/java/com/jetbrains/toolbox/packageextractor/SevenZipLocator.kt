package com.jetbrains.toolbox.packageextractor

import okio.Path

/**
 * Supplies the 7-Zip executable that the extractors here pass to ProcessRunner.
 */
interface SevenZipLocator {
  /**
   * Path to 7-zip executable.
   */
  val executablePath: Path
}
