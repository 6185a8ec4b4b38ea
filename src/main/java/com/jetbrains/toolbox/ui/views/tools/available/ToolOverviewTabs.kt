package com.jetbrains.toolbox.ui.views.tools.available

/**
 * Lists two tab choices, with Overview first and Versions second.
 */
enum class ToolOverviewTabs {
    Overview,
    Versions
}
