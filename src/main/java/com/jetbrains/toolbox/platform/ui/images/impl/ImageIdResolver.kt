/*
 * Contract for looking up a SourceImage by a string identifier.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import com.jetbrains.toolbox.platform.ui.images.SourceImage

interface ImageIdResolver {
    fun resolveImage(id: String): SourceImage
}
