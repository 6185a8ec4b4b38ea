/*
 * Runs a suspend task in a context from a download-manager session, creating a new session on each
 * run call.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.withContext

internal class ScheduleTaskCoroutine(
    private val scheduler: BackgroundTaskSchedulerImpl,
    private val task: suspend () -> Unit,
) {
    suspend fun run() =
        withContext(scheduler.downloadManager.createSession()) {
            task()
        }
}
