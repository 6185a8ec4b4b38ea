/*
 * Builds the model-state flow that lists a tool's available versions by asking an
 * EnvironmentViewManager with the tool id and name from the current screen.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

internal class ToolVersionsFlow(private val currentScreen: Screen, private val uiCoroutineScope: CoroutineScope) {
    @Composable
    operator fun invoke(environmentId: DevEnvironmentId, environmentViewManager: EnvironmentViewManager): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> =
        remember {
            // remember has no keys, so this lookup happens once per composition slot and the same
            // flow is returned afterwards. The cast requires a Screen.NewToolVersions screen, or
            // it throws, and it lets currentScreen.toolName be read on the next line.
            environmentViewManager.getAvailableVersionView(
                (currentScreen as Screen.NewToolVersions).toolId,
                currentScreen.toolName,
                uiCoroutineScope
            )
        }
}
