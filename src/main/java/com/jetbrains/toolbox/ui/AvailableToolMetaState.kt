/*
 * Wraps the tool view manager's metadata for the current screen's tool in a model state that is
 * already Success, with no EnvironmentViewManager call.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import kotlinx.coroutines.flow.StateFlow

internal class AvailableToolMetaState(private val toolboxUi: ToolboxUi, private  val currentScreen: Screen) {
    /**
     * Nothing is remembered, so every recomposition calls availableToolMeta again and builds a new
     * SingleStateFlow. The cast throws unless currentScreen is Screen.NewAvailableTool.
     */
    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> =
        SingleStateFlow(
            EnvironmentViewManager.ModelState.Success(
                toolboxUi.toolViewManager
                    .availableToolMeta((currentScreen as Screen.NewAvailableTool).toolId)
            )
        )
}
