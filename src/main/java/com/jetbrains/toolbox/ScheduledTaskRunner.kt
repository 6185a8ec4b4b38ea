package com.jetbrains.toolbox

/**
 * Runs a scheduled task.
 *
 * @param task The suspend task to execute.
 */
suspend fun runScheduledTask(task: suspend () -> Unit) {
    // Exceptions from task propagate unchanged to the caller.
    task()
}
