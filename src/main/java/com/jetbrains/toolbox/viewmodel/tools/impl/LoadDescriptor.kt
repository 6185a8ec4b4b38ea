/*
 * Suspending extension that exposes the environment descriptor as a StateFlow by delegating
 * straight to getEnvironmentDescriptor.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor

import kotlinx.coroutines.flow.StateFlow

internal suspend fun EnvironmentDescriptorManager.loadDescriptor(): StateFlow<EnvironmentDescriptor> = getEnvironmentDescriptor()
