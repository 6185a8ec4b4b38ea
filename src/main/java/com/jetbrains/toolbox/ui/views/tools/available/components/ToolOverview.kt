/*
 * Shows a tool's overview in an island layout: a scrollable, padded body with the tool's HTML
 * description, a separator and its links, above a footer whose visibility and content the caller
 * supplies.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.nonBreakable
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.layout.IslandViewBodyLayout
import com.jetbrains.toolbox.ui.components.layout.IslandViewFooter
import com.jetbrains.toolbox.ui.components.layout.ViewSeparator
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * When footer is null, IslandViewFooter gets an empty composable as its content, so the footer
 * slot is still built with the given visibility.
 */
@Composable
fun ToolOverview(toolOverview: ToolOverviewViewState, footerVisible: Boolean, footer: (@Composable () -> Unit)?) {

    IslandViewBodyLayout(body = {

        ScrollableColumn(padding = PaddingValues(2.5.unit)) {
            // Keep "C++" from being wrapped across lines
            val htmlDescription = toolOverview.htmlDescription.nonBreakable("C++")
            SimpleHtmlView(htmlDescription)
            // The separator divides the description from the links below it.
            ViewSeparator()

            ToolLinks(toolOverview.links)
        }

    }, footer = {
        IslandViewFooter(visible = footerVisible, content = footer ?: {})
    })


}
