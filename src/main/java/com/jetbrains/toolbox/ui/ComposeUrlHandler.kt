/*
 * Adapts the app's UrlHandler to Compose's UriHandler, so any URI opened from composables is
 * passed on to it unchanged.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.platform.UriHandler

import com.jetbrains.toolbox.integration.UrlHandler

class ComposeUrlHandler(private val urlHandler: UrlHandler) : UriHandler {
    override fun openUri(uri: String) {
        urlHandler.openUrl(uri)
    }
}
