/*
 * On each AvailableTools value, starts a complete local tool scan with argument false, ignoring
 * the value.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.AvailableTools

internal class ScanOnAvailableTools(
    private val toolManager: ToolManagerImpl,
) {

    suspend operator fun invoke(tools: AvailableTools) {
        toolManager.localToolProvider.initiateCompleteScan(false)
    }
}
