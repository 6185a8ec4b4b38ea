/*
 * Extracts an executable's icon via Win32Integration on the IO dispatcher, caching it under an id
 * derived from its path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.Path

internal suspend fun ImageManager.exeIcon(executable: Path): ImageId? {
    val imageId = ImageId("exe:$executable")
    val cached = cacheImage(imageId) {
        withContext(Dispatchers.IO) { Win32Integration.extractIcon(executable.toFile()) }
    }
    // A null or false cache result yields null.
    return if (cached == true) imageId else null
}
