/*
 * Watches one repeating task's override flag and, on each change, swaps that task in the queue for
 * a copy with a recomputed next run time, under the scheduler mutex.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.sync.withLock

private suspend fun BackgroundTaskSchedulerImpl.collectRepeatingTaskOverride(
    overrideBackgroundState: StateFlow<Boolean>,
    thisTaskId: Long,
) {
    // drop(1) skips the value the StateFlow already holds, and collectLatest cancels handling of
    // an older value when a newer one arrives.
    overrideBackgroundState.drop(1).collectLatest {
        mutex.withLock {
            val existingTaskInstance = taskQueue.find { task -> task.id == thisTaskId }
            if (existingTaskInstance != null) {
                // Tasks with an immutable next time, or not in the queue, are left as they are.
                if (!existingTaskInstance.nextTimeImmutable) {
                    taskQueue.remove(existingTaskInstance)
                    // reschedule the task with a recomputed next time
                    taskQueue.offer(computeNextTime(existingTaskInstance, true))
                }
            }
        }
    }
}
