/*
 * Signals a background state change by sending Unit on the scheduler's channel.
 */
package com.jetbrains.toolbox

private suspend fun BackgroundTaskSchedulerImpl.sendBackgroundStateChange() {
    backgroundStateChangeChannel.send(Unit)
}
