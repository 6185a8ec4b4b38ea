/*
 * Loads the Patronus SVG logo once from JVM resources under the patronus/ prefix.
 */
package com.jetbrains.toolbox.patronus.images

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader

internal object PatronusImages {
  val logo: ImageResource = this.jvmResourceReader("patronus/").image("logo", ImageType.SVG, false)
}
