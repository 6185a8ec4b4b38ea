/*
 * Renders the installed-tools part of a tools list inside a caller's ColumnScope: each shown tool
 * gets a reorderable column holding its own row followed by rows for its child tools. Launch,
 * install and uninstall actions are built as remembered lambdas that route to the view model, the
 * coroutine scope and the callbacks given to the constructor. Launching checks the enabled flag
 * first: a disabled entry shows an error through the view model, and an enabled one calls
 * onToolLaunching and then runs the launch in the scope. Uninstall requests are only written into
 * the shared mutable state, and currentlyOpening marks tools that are being opened.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.components.ChildTool
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.dragAndDrop.reorderableTarget
import org.jetbrains.crystal.traversal.traversalTarget

/**
 * Column content that renders each shown installed tool followed by its child tools.
 *
 * @property shownInstalledTools List of tools that are currently installed and shown to the user
 * @property toolsListViewModel The view model used by the tools list
 * @property isReorderingEnabled Whether reordering is enabled or not
 * @property onToolLaunching Callback when a tool is launching
 * @property scope CoroutineScope for launching coroutines
 * @property statisticsManager The instance for the statistics manager
 * @property onToolLaunched Callback when the tool is launched
 * @property onToolInstalling Callback invoked after an install of a tool version is requested
 * @property remoteEnvironmentId The environment id passed along when launching the tools
 * @property currentlyOpening The channelIds that are currently opening
 * @property newUninstallingToolState The currently uninstalling tool state.
 */
internal class ToolsListInstalledTools(
    private val shownInstalledTools: List<InstalledToolViewState>,
    private val toolsListViewModel: ToolsListViewModel,
    private val isReorderingEnabled: Boolean,
    private val onToolLaunching: () -> Unit,
    private val scope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
    private val onToolLaunched: () -> Unit,
    private val remoteEnvironmentId: DevEnvironmentId?,
    private val onToolInstalling: () -> Unit,
    private val currentlyOpening: State<Set<ChannelId>>,
    private val newUninstallingToolState: MutableState<NewToolUninstallInfo?>
) {
    /**
     * Called with the caller's ColumnScope so the emitted columns stack in the caller's layout;
     * the instance holds no state of its own between compositions.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) = with(columnScope) {

        // Order follows shownInstalledTools as given; an empty list emits nothing.
        shownInstalledTools.forEach { installedTool ->

            key(installedTool.channelId) {
                // The whole group, parent row and children, is one reorderable target, so child
                // rows move together with their parent during drag and drop.
                Column(
                    modifier = Modifier.reorderableTarget(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    // Reading the State's value during composition makes this group recompose
                    // whenever the set of opening channels changes.
                    val isCurrentlyOpeningTool = currentlyOpening.value.contains(installedTool.channelId)

                    val rowModifier = Modifier.traversalTarget()

                    // Keyed on every captured value, so the lambda is rebuilt when any of them
                    // changes instead of launching with a stale tool or callback.
                    val onLaunch: (RunAsMode?, Boolean?) -> Unit = remember(
                        installedTool,
                        toolsListViewModel,
                        onToolLaunching,
                        scope,
                        statisticsManager,
                        onToolLaunched,
                        remoteEnvironmentId
                    ) {
                        { runAs: RunAsMode?, splitMode: Boolean? ->
                            if (!installedTool.isEnabled) {
                                // A disabled tool never reaches launchTool and onToolLaunching is
                                // not called; only the error is shown.
                                toolsListViewModel.showDisabledToolLaunchError(installedTool.name, installedTool.version)
                            } else {
                                // Called synchronously before the coroutine starts, so the caller
                                // is notified before any launch work runs; onToolLaunched is
                                // handed on to launchTool.
                                onToolLaunching()
                                scope.launch {
                                    launchTool(
                                        statisticsManager,
                                        onToolLaunched,
                                        remoteEnvironmentId,
                                        installedTool,
                                        toolsListViewModel,
                                        runAs,
                                        splitMode
                                    )
                                }
                            }
                        }
                    }

                    // No remember keys, so the lambda is created once per key group; it only
                    // records the request in the caller-owned state and starts no uninstall
                    // itself.
                    val onUninstall = remember { { toolInfo: NewToolUninstallInfo -> newUninstallingToolState.value = toolInfo } }

                    // Installs the stable version name and latest build number taken from the
                    // unmanaged-install info, under this tool's id and name.
                    val onInstall =
                        remember(
                            toolsListViewModel,
                            installedTool,
                            onToolInstalling
                        ) {
                            { toolInfo: NewToolInstallUnmanagedInfo ->
                                toolsListViewModel.install(installedTool.toolId, installedTool.name, toolInfo.stableVersionName, toolInfo.latestBuildNumber, true)
                                // Runs right after install returns, on the composition's calling
                                // thread, not inside the coroutine scope.
                                onToolInstalling()
                            }
                        }


                    // Receives the computed opening flag and the three actions; the row modifier
                    // makes the tool row a traversal target separate from its children.
                    InstalledTool(
                        installedTool,
                        toolsListViewModel,
                        isReorderingEnabled,
                        isCurrentlyOpeningTool,
                        rowModifier,
                        onLaunch,
                        onUninstall,
                        onInstall
                    )

                    // Child tools render inside the same keyed column, so they share the parent's
                    // key group; an empty childTools list adds no rows.
                    installedTool.childTools.forEach { childTool ->
                        val modifier = Modifier.traversalTarget()

                        // The parent tool is part of the key list because launchChildTool needs it
                        // alongside the child.
                        val onClick: () -> Unit = remember(
                            childTool,
                            toolsListViewModel,
                            onToolLaunching,
                            scope,
                            statisticsManager,
                            onToolLaunched,
                            remoteEnvironmentId,
                            installedTool
                        ) {
                            {
                                if (!childTool.isEnabled) {
                                    // Unlike the parent path, the error gets only the child's
                                    // title, with no version.
                                    toolsListViewModel.showDisabledToolLaunchError(childTool.title)
                                } else {
                                    // Same order as the parent launch: notify first, then launch
                                    // the child in the scope.
                                    onToolLaunching()
                                    scope.launch {
                                        launchChildTool(
                                            statisticsManager,
                                            onToolLaunched,
                                            remoteEnvironmentId,
                                            installedTool,
                                            toolsListViewModel,
                                            childTool
                                        )
                                    }
                                }
                            }
                        }
                        // Each child row gets its own traversal target modifier, created fresh for
                        // that row.
                        ChildTool(childTool, onClick, modifier = modifier)
                    }
                }
            }
        }
    }
}
