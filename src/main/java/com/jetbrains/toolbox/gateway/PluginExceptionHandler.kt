package com.jetbrains.toolbox.gateway

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * This is an exception handler that wraps [PluginServiceLocator.handlePluginException] and is used to handle
 * exceptions thrown from coroutines.
 */
internal class PluginExceptionHandler(private val locator: PluginServiceLocator) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
                                                                                   CoroutineExceptionHandler {

  /**
   * The element is keyed as CoroutineExceptionHandler, so coroutines with it in their context send
   * uncaught exceptions to the locator.
   */
  override fun handleException(context: CoroutineContext, exception: Throwable) = locator.handlePluginException(context, exception)

}
