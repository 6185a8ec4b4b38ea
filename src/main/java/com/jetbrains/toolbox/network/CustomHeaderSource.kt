package com.jetbrains.toolbox.network

/**
 * Defines the source of custom headers contributed to HTTP requests.
 */
enum class CustomHeaderSource(val value: Int) {
    /**
     * The lower value is applied last in allHeadersFrom, so it wins key conflicts.
     */
    USER_DEFINED(1),
    EXTERNAL(2)
}
