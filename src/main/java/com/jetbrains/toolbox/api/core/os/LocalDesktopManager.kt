package com.jetbrains.toolbox.api.core.os

import java.net.URL
import java.nio.file.Path

/** Opens files and links with the desktop's own applications. */
interface LocalDesktopManager {
    fun openPath(path: Path)
    fun openUrl(url: URL)
}
