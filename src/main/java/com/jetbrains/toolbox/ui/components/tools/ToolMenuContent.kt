/*
 * Wraps the installed-tool context menu as an invokable composable that holds the tool state, the
 * view model, the launch, uninstall, quit, force-quit and unmanaged-install callbacks, and the
 * menu's expanded flag. Invoking it forwards each stored value unchanged to InstalledToolMenu, so
 * the owner decides what every callback does. The expanded flag is a shared MutableState, so the
 * owner and the menu read and write the same open or closed value.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal class ToolMenuContent(
    private val toolState: InstalledToolViewState,
    private val toolsListViewModel: ToolsListViewModel,
    private val onLaunchRequest: (RunAsMode?, Boolean?) -> Unit,
    private val onUninstallRequest: (NewToolUninstallInfo) -> Unit,
    private val quitAction: () -> Unit,
    private val forceQuitAction: () -> Unit,
    private val contextMenuExpandedState: MutableState<Boolean>,
    private val onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit
) {
    @Composable
    operator fun invoke() {
        InstalledToolMenu(
            toolState = toolState, toolsListViewModel = toolsListViewModel,
            onLaunchRequest = onLaunchRequest,
            onUninstallRequest = onUninstallRequest,
            quitAction = quitAction,
            forceQuitAction = forceQuitAction,
            contextExpandedState = contextMenuExpandedState,
            onInstallUnmanagedRequest = onInstallUnmanagedRequest,
        )
    }
}
