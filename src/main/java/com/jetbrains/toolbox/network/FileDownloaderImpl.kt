package com.jetbrains.toolbox.network

/**
 * Joins this message and each cause's, e.g. "a, Caused by: b".
 */
private fun Throwable.getCollapsedMessages(): String {
  return buildString {
    append(message)

    var cause = cause
    while (cause != null) {
      if (isNotEmpty()) append(", Caused by: ")
      append(cause!!.message)
      cause = cause.cause
    }
  }
}
