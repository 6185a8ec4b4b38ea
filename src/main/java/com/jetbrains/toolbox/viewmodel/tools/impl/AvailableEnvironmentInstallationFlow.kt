/*
 * Derives a StateFlow telling whether the environment descriptor allows installing tools; a
 * missing descriptor or tools section yields true, so installation stays allowed.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

suspend fun AvailableEnvironmentInstallationFlow.invoke(scope: CoroutineScope): StateFlow<Boolean> {
    return viewModel.environmentDescriptorManager.getEnvironmentDescriptor().mapState { it?.tools?.allowInstallation ?: true }
}

class AvailableEnvironmentInstallationFlow(val viewModel: ToolsListViewModelImpl)
