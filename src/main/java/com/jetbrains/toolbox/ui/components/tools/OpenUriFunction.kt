/*
 * Turns a Compose UriHandler into a plain function that opens a given URL string.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.ui.platform.UriHandler

private fun OpenUriFunction(uriHandler: UriHandler): (String) -> Unit = { url ->
    uriHandler.openUri(url)
}
