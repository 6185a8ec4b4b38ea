package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.flow.StateFlow

/**
 * Follow the environment's descriptor: whether tools may be installed, and uninstalled.
 */
suspend fun EnvironmentDescriptorManager.isInstallationAllowed(): StateFlow<Boolean> =
    getEnvironmentDescriptor().mapState { it.tools.allowInstallation }

suspend fun EnvironmentDescriptorManager.isUninstallationAllowed(): StateFlow<Boolean> =
    getEnvironmentDescriptor().mapState { it.tools.allowUninstallation }
