/*
 * Lists one project-popup button per installed tool, stacked vertically, and each click hands that
 * tool's channelId to the view model.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Demonstrates showing ToolBox UI Project Popup,
 * one button per installed tool.
 */
@Composable
internal fun RowScope.ProjectPopupZebra(viewmodel: KitchenSinkViewModel) {
    // Collecting as state recomposes this view whenever the installed-tools list emits, so buttons
    // follow the current list.
    val realToolList = viewmodel.installedTools.collectAsState()

    VerticalZebra(1.unit) {
        // An empty list yields no buttons.
        for (tool in realToolList.value) {
            Button(text = "Project popup for ${tool.name} (${tool.version})") {
                viewmodel.showIdeProjectPopup(tool.channelId)
            }
        }
    }
}
