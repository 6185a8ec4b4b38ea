/*
 * Runs one task and logs any failure, then requeues it with its next run time unless it was
 * removed meanwhile, and wakes the scheduler through the new-task channel.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

private suspend fun BackgroundTaskSchedulerImpl.safeExecuteTask(
    scope: CoroutineScope,
    task: BackgroundTaskSchedulerImpl.Task,
) {
    try {
        task.task()
    } catch (ex: Throwable) {
        // If the scope is cancelled, this throws CancellationException, so cancellation propagates
        // instead of being logged as a task failure.
        scope.ensureActive()
        Logger.error(ex, "Task $task failed with an exception")
    }

    // compute the next run time once the task has finished
    val nextTask = computeNextTime(task, false, 1, true)
    mutex.withLock {
        // remove both checks and clears the invalidation mark, so a removed task is dropped once
        // and the mark does not linger.
        if (!invalidatedTaskIds.remove(task.id)) {
            taskQueue.offer(nextTask)
        }
    }
    newTaskNotifyChannel.send(Unit)
}
