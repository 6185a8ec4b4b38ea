/*
 * Derives a StateFlow of whether the environment descriptor allows uninstalling tools; no default
 * is applied, so null means the descriptor or its tools section is absent.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

suspend fun InstalledEnvironmentUninstallationFlow.invoke(scope: CoroutineScope): StateFlow<Boolean?> {
    return viewModel.environmentDescriptorManager.getEnvironmentDescriptor().mapState { it?.tools?.allowUninstallation }
}

class InstalledEnvironmentUninstallationFlow(val viewModel: ToolsListViewModelImpl)
