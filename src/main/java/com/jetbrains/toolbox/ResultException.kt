package com.jetbrains.toolbox

/**
 * An operation finished with a failed result, such as a process's non-zero exit code.
 */
class ResultException(message: String, cause: Throwable? = null) : Exception(message, cause)
