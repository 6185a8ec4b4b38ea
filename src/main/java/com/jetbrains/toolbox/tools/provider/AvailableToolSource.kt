/*
 * Publishes the current tools with their versions as a StateFlow holding the latest collection.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.StateFlow

interface AvailableToolSource {

    val state: StateFlow<Collection<ToolWithVersions>>
}
