/*
 * Wraps the tool view manager's versions model for the current screen's tool in a model state that
 * is already Success.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.flow.StateFlow

internal class ToolVersionsState(private val toolboxUi: ToolboxUi, private  val currentScreen: Screen) {
    /**
     * Without remember, each recomposition calls getToolVersionsViewModel again and creates a new
     * SingleStateFlow. A screen other than Screen.NewToolVersions makes the cast throw.
     */
    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> =
        SingleStateFlow(
            EnvironmentViewManager.ModelState.Success(
                toolboxUi.toolViewManager.getToolVersionsViewModel((currentScreen as Screen.NewToolVersions).toolId)
            )
        )
}
