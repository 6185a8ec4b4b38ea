package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * One link of a tool: its type picks the icon, the text is shown and the URL opened.
 */
data class ToolLinkViewState(
    val toolId: ApplicationType,
    val type: String,
    val text: String,
    val url: String
)
