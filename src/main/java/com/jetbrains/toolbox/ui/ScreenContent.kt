/*
 * Renders a navigation screen's body inside the Toolbox window.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen

/** Draws this screen's body in [toolboxUi]'s window. */
@Composable
internal fun Screen.Content(toolboxUi: ToolboxUi) {
    // Wide mode and the navigator come from the caller's composition locals.
    MainScreenBodyContent(this, toolboxUi, LocalIsWideMode.current, LocalNavigator.current)
}
