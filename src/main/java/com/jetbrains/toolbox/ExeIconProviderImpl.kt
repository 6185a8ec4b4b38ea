/*
 * Implements ExeIconProvider by delegating to the ImageManager exeIcon extension, which extracts
 * and caches executable icons.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager

import okio.Path

class ExeIconProviderImpl(
  private val imageManager: ImageManager,
): ExeIconProvider {
  override suspend fun getExeIcon(executable: Path): ImageId? = imageManager.exeIcon(executable)
}
