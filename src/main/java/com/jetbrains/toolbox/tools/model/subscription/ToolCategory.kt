package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.api.localization.LocalizableString

/** A named group of a subscription's tools, in display order. */
data class ToolCategory(
    val name: LocalizableString,
    val tools: List<ToolEntry>,
)
