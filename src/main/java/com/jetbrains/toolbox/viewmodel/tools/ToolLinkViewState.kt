package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * The constructor is private, so links are created only within this class.
 */
data class ToolLinkViewState private constructor(
    val toolId: ApplicationType,
    val type: String,
    val text: String,
    val url: String
)
