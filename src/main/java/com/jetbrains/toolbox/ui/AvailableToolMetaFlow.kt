/*
 * Builds the model-state flow for the available-tool details view by asking an
 * EnvironmentViewManager for it with the tool id and name taken from the current screen.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

internal class AvailableToolMetaFlow(private val currentScreen: Screen, private val uiCoroutineScope: CoroutineScope) {
    @Composable
    operator fun invoke(environmentId: DevEnvironmentId, environmentViewManager: EnvironmentViewManager): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> =
        remember {
            // remember has no keys, so this call runs once per composition slot and later
            // recompositions get the same flow back. The cast throws unless currentScreen is
            // Screen.NewAvailableTool, and it smart-casts currentScreen so the next toolName read
            // compiles.
            environmentViewManager.getAvailableToolMetaView(
                (currentScreen as Screen.NewAvailableTool).toolId,
                currentScreen.toolName,
                uiCoroutineScope
            )
        }
}
