/*
 * Starts a complete local scan with true, whatever Boolean it receives.
 */
package com.jetbrains.toolbox.managers

internal class ScanOnToggle(
    private val toolManager: ToolManagerImpl,
) {

    suspend operator fun invoke(value: Boolean) {
        toolManager.localToolProvider.initiateCompleteScan(true)
    }
}
