/*
 * Five levels, error down to trace, each with four overloads: with or without a Throwable, and the
 * message given as a String or as a () -> String.
 */
package com.jetbrains.toolbox.api.core.diagnostics

/** The application's log, as a plugin writes to it. */
interface Logger {
    /**
     * The lambda overloads hand over a function instead of finished text, so an implementation can
     * build the message only when it is needed; the String overloads take text already built by
     * the caller.
     */
    fun error(exception: Throwable, message: () -> String)
    fun error(exception: Throwable, message: String)
    fun error(message: () -> String)
    fun error(message: String)
    fun warn(exception: Throwable, message: () -> String)
    fun warn(exception: Throwable, message: String)
    fun warn(message: () -> String)
    fun warn(message: String)
    fun info(exception: Throwable, message: () -> String)
    fun info(exception: Throwable, message: String)
    fun info(message: () -> String)
    fun info(message: String)
    fun debug(exception: Throwable, message: () -> String)
    fun debug(exception: Throwable, message: String)
    fun debug(message: () -> String)
    fun debug(message: String)
    fun trace(exception: Throwable, message: () -> String)
    fun trace(exception: Throwable, message: String)
    fun trace(message: () -> String)
    fun trace(message: String)
}
