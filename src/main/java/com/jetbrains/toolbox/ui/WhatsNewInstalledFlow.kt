/*
 * Builds the model-state flow for the what's-new view of an installed tool by asking an
 * EnvironmentViewManager with the channel id and the displayForUpdate flag from the current
 * screen.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

internal class WhatsNewInstalledFlow(private val currentScreen: Screen, private val uiCoroutineScope: CoroutineScope) {
    @Composable
    operator fun invoke(environmentId: DevEnvironmentId, environmentViewManager: EnvironmentViewManager): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> =
        remember {
            // remember has no keys, so the lookup happens once per composition slot and that flow
            // is kept across recompositions. The cast throws unless currentScreen is
            // Screen.WhatsNewInInstalledTool, and it smart-casts currentScreen so displayForUpdate
            // can be read.
            environmentViewManager.getWhatsNewInInstalledToolViewModel(
                (currentScreen as Screen.WhatsNewInInstalledTool).channelId,
                currentScreen.displayForUpdate,
                uiCoroutineScope
            )
        }
}
