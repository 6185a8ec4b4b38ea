package com.jetbrains.toolbox

import kotlinx.coroutines.channels.Channel

internal class SelectTriggerStep {
    /**
     * Always returns null, so no trigger channel is ever given.
     */
    suspend fun run() : Channel<Unit>? {
        return null
    }
}
