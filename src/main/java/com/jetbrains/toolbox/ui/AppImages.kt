/*
 * Loads the app's images once from JVM resources through a single shared reader and exposes them
 * as properties of a singleton.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.cachingImage
import com.jetbrains.toolbox.platform.ui.images.image

object AppImages {
  /**
   * Declared above the images because object properties initialize top to bottom, so moving it
   * lower would leave it null when they load.
   */
  private val reader: ResourceReader = jvmResourceReader()

  val appLogo: Image = reader.image("toolbox.svg").cachingImage

  val appLogoText: Image = reader.image("app-logo/text.svg").cachingImage

  val appLogoIcon: Image = reader.image("app-logo/icon.svg").cachingImage

  /**
   * Unlike the three logos above, this one is taken through image rather than cachingImage.
   */
  val spaceLogo: Image = reader.image("space.svg").image
}
