/*
 * A suspending lookup of the icon image id for an executable path, which may return null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

interface ExeIconProvider {
    suspend fun getExeIcon(path: Path): ImageId?
}
