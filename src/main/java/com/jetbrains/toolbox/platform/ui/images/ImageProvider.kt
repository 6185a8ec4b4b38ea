/*
 * Contract for looking up a source image by key and dark flag; the result may be null.
 */
package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey

interface ImageProvider {
    fun resolveImage(imageKey: ImageKey, isDark: Boolean): SourceImage?
}
