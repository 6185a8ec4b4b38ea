/*
 * Forwards each URL or URI, as its string form, to the OS integration manager's openUrl.
 */
package com.jetbrains.toolbox.integration

import java.net.URI

class UrlHandlerImpl(private val osIntegrationManager: OSIntegrationManagerImpl) : UrlHandler {

  override fun openUrl(url: String) {
    osIntegrationManager.openUrl(url)
  }

  override fun openUri(uri: URI) = openUrl(uri.toString())
}
