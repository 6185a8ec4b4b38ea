package com.jetbrains.toolbox.interop

import org.tinylog.ThreadContext

private const val PROCESS_NAME_KEY = "processName"
private const val THREAD_NAME_KEY = "threadName"

/**
 * Wraps this handler so each line it reads is also logged.
 */
fun ProcessOutputHandler.ReadLineByLine.logOutput(): ProcessOutputHandler.ReadLineByLine = ReadLineByLineLoggingWrapper(this)

@JvmName("logOutputOf")
fun logOutput(handler: ProcessOutputHandler.ReadLineByLine): ProcessOutputHandler.ReadLineByLine = handler.logOutput()

fun withProcessLoggingContext(processName: String, threadName: String, block: () -> Unit) {
    // Stays null if the update throws, so the finally block only restores a context that was
    // actually changed.
    var oldProcessLoggingContextValues: Pair<String?, String>? = null
    try {
        oldProcessLoggingContextValues = updateProcessLoggingContext(processName, threadName)
        block()
    } finally {
        // Restores the previous values so nested calls and later work on this thread keep the
        // outer names.
        oldProcessLoggingContextValues?.let { (oldProcessName, oldThreadName) ->
            resetProcessLoggingContext(oldProcessName, oldThreadName)
        }
    }
}

/**
 * @param processName The process name.
 * @param threadName The thread name.
 * @return the previous names (maybe null) of the process and the thread.
 */
private fun updateProcessLoggingContext(processName: String, threadName: String): Pair<String?, String> {
    // Captured before the puts so the caller's values can be restored. The thread name falls back
    // to the current thread's name, so restoring always puts a thread key rather than removing it.
    val oldValues = getProcessLoggingContext()
    ThreadContext.put(PROCESS_NAME_KEY, processName)
    ThreadContext.put(THREAD_NAME_KEY, threadName)
    return oldValues
}

/**
 * @return returns the current values from the logging context for the process name and the thread name.
 * If the thread name is null the current thread's name is used.
 */
internal fun getProcessLoggingContext(): Pair<String?, String> =
    Pair(ThreadContext.get(PROCESS_NAME_KEY), ThreadContext.get(THREAD_NAME_KEY) ?: Thread.currentThread().name)

private fun resetProcessLoggingContext(oldProcessName: String?, oldThreadName: String?) {
    resetThreadContextKey(PROCESS_NAME_KEY, oldProcessName)
    resetThreadContextKey(THREAD_NAME_KEY, oldThreadName)
}

private fun resetThreadContextKey(key: String, oldValue: String?) {
    // Null means the key was absent before, so it is removed rather than stored.
    if (oldValue == null) {
        ThreadContext.remove(key)
    } else {
        ThreadContext.put(key, oldValue)
    }
}
