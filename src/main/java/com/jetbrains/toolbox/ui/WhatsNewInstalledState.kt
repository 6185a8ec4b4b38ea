/*
 * Wraps the tool view manager's what's-new model for an installed tool in a model state that is
 * already Success, using the current screen's channel id and displayForUpdate flag.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.flow.StateFlow

internal class WhatsNewInstalledState(private val toolboxUi: ToolboxUi, private  val currentScreen: Screen) {
    /**
     * Nothing is remembered, so each recomposition calls getWhatsNewInInstalledToolViewModel again
     * and builds a new SingleStateFlow. The cast throws unless currentScreen is
     * Screen.WhatsNewInInstalledTool.
     */
    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> =
        SingleStateFlow(
            EnvironmentViewManager.ModelState.Success(
                toolboxUi.toolViewManager.getWhatsNewInInstalledToolViewModel(
                    (currentScreen as Screen.WhatsNewInInstalledTool).channelId,
                    currentScreen.displayForUpdate
                )
            )
        )
}
