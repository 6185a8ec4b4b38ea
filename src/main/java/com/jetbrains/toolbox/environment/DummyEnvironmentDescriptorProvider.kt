/*
 * Supplies a default-constructed environment descriptor through a read-only state flow; this class
 * never updates that value.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class DummyEnvironmentDescriptorProvider : EnvironmentDescriptorProvider {

    private val _descriptor = MutableStateFlow(EnvironmentDescriptor())

    override val descriptor: StateFlow<EnvironmentDescriptor> = _descriptor.asStateFlow()

}
