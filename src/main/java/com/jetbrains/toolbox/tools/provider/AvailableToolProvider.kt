/*
 * Exposes available tools as a StateFlow, so collectors always see the latest snapshot.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.flow.StateFlow

interface AvailableToolProvider {

    val state: StateFlow<AvailableTools>
}
