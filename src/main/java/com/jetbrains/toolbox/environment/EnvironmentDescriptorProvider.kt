/*
 * Exposes the current environment descriptor as a state flow that callers can read or observe.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.StateFlow

interface EnvironmentDescriptorProvider {

    val descriptor: StateFlow<EnvironmentDescriptor>

}
