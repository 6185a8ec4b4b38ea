package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.flow.SharedFlow
import okio.Path

/**
 * Scans for locally installed tools and emits detected changes through [update].
 */
interface LocalToolProvider {
    /**
     * SharedFlow, so every collector receives the same emitted updates.
     */
    val update: SharedFlow<DetectedToolUpdate>

    suspend fun initiateCompleteScan(skipIfAlreadyRunning: Boolean)

    suspend fun initiateToolScan(path: Path)
}
