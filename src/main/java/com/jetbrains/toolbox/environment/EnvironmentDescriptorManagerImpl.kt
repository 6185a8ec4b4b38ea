/*
 * Delegates both reads to the injected provider: the flow is returned as is, while the block runs
 * once on the flow's value at call time, so it never sees later changes.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.StateFlow

internal class EnvironmentDescriptorManagerImpl(private val environmentDescriptorProvider: EnvironmentDescriptorProvider) :
    EnvironmentDescriptorManager {

    override suspend fun getEnvironmentDescriptor(): StateFlow<EnvironmentDescriptor> {
        return environmentDescriptorProvider.descriptor
    }

    override suspend fun <R> withEnvironmentDescriptor(block: (EnvironmentDescriptor) -> R): R {
        return block(environmentDescriptorProvider.descriptor.value)
    }

}
