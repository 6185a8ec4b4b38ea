/*
 * Adapts the LocalDesktopManager API to Toolbox services: paths are converted from java.nio to
 * okio and handed to OSIntegrationManager, while URLs go straight to UrlHandler.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import java.net.URL
import java.nio.file.Path
import okio.Path.Companion.toOkioPath

class LocalDesktopManagerImpl(private val osIntegration: OSIntegrationManager, private val urlHandler: UrlHandler) : LocalDesktopManager {
    override fun openPath(path: Path) {
        osIntegration.openPath(path.toOkioPath())
    }

    override fun openUrl(url: URL) {
        urlHandler.openUrl(url)
    }
}
