/*
 * Acts as a coroutine context element registered under CoroutineExceptionHandler.Key, so
 * coroutines started with it send uncaught exceptions here. Each exception is logged as an error
 * line with its class name and message, then logged at debug level in full, and then handed to the
 * ExceptionCollector.
 */
package com.jetbrains.toolbox.ea

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.tinylog.kotlin.Logger

class CoroutineExceptionReporter(
    private val exceptionCollector: ExceptionCollector
) : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.error("Unhandled exception in a coroutine ${exception::class.simpleName}: ${exception.message}")
        Logger.debug(exception)
        exceptionCollector.log(exception)
    }
}
