/*
 * Logs exceptions that reach it from coroutines as warnings, with their stack trace. The caller
 * supplies the context key, which decides the slot this element takes.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import org.tinylog.kotlin.Logger

class PluginManagerImplExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    Logger.warn(exception, "Uncaught exception in PluginManager")
  }

}
