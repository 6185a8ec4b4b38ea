/*
 * Opens URLs given as strings, URL objects or URIs.
 */
package com.jetbrains.toolbox.integration

import java.net.URI
import java.net.URL

interface UrlHandler {
  fun openUrl(url: String)
  fun openUrl(url: URL) = openUrl(url.toString())
  fun openUri(uri: URI)
}
