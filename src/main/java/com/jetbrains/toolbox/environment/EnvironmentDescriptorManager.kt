/*
 * Contract for reading the environment descriptor, either as an observable state flow or as a
 * snapshot handed to a block.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.StateFlow

interface EnvironmentDescriptorManager {

    suspend fun getEnvironmentDescriptor(): StateFlow<EnvironmentDescriptor>

    suspend fun <R> withEnvironmentDescriptor(block: (EnvironmentDescriptor) -> R): R

}
