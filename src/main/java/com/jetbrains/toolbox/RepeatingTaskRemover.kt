/*
 * Removes a repeating task from the queue under the scheduler mutex.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.sync.withLock

private suspend fun BackgroundTaskSchedulerImpl.removeRepeatingTask(task: BackgroundTaskSchedulerImpl.Task) {
    mutex.withLock {
        val removed = taskQueue.remove(task)
        // A task absent from the queue is marked by id, so safeExecuteTask does not requeue it
        // after it runs.
        if (!removed) {
            invalidatedTaskIds.add(task.id)
        }
    }
}
