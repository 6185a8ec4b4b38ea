/*
 * Renders the available-tools heading as the translated label plus a suffix picked from the
 * internal tool-feed settings, and the suffix is always empty for a remote view model.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal class ToolsListAvailableToolsTitle(
    private val toolsListViewModel: ToolsListViewModel,
    private val internalSettings: InternalSettings,
    private val i18n: I18n
) {
    @Composable
    operator fun invoke() {
        // Names the tool feed source when it is not the default one
        val sourceSuffix = if (toolsListViewModel.isRemote) {
            ""
        } else {
            // STAGING gets a fixed suffix, FILE and URL show their configured value, and any other
            // source adds nothing.
            when (internalSettings.toolFeedSource) {
                ToolFeedSource.STAGING -> " (from https://feed-preview.example)"
                ToolFeedSource.FILE -> {
                    // A null or blank path both count as missing, so a path of spaces yields the
                    // file-feed note, while "/tmp/feed.json" yields " (from /tmp/feed.json)".
                    val path = internalSettings.toolFeedFilePath?.takeIf { it.isNotBlank() }
                    path?.let { " (from $it)" } ?: " (file feed: path is missing)"
                }
                ToolFeedSource.URL -> {
                    val url = internalSettings.toolFeedUrl?.takeIf { it.isNotBlank() }
                    url?.let { " (from $it)" } ?: " (url feed: url is missing)"
                }
                else -> ""
            }
        }
        // The suffix is appended after translation, so it is never translated itself.
        Text(i18n.tr("Available tools") + sourceSuffix)
    }
}
