/*
 * Resolves file-type icons from bundled JVM resources. A key qualified by FileTypeImageKeys is
 * passed to resourceImage by its short name and the dark flag, with a reader rooted at
 * file-types/. Every other key yields null.
 */
package com.jetbrains.toolbox.platform.fileType.images.assets

import com.jetbrains.toolbox.platform.fileType.images.FileTypeImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

/**
 * [ImageProvider] serving file-type icons bundled as resources under `file-types/`.
 * Only keys qualified by [FileTypeImageKeys] are resolved.
 */
class FileTypeImageProvider : ImageProvider {
  /**
   * Created once per provider instance and shared by every resolveImage call.
   */
  private val reader: ResourceReader = jvmResourceReader(
    resourcePathPrefix = "file-types/",
  )

  override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
    // Keys from any other set stop here, before any resource is touched.
    if (!key.isQualifiedBy(FileTypeImageKeys::class)) return null
    return resourceImage(reader, key.shortName, isDark)
  }
}
