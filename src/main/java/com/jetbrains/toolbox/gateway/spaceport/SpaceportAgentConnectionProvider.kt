package com.jetbrains.toolbox.gateway.spaceport

import java.util.concurrent.atomic.AtomicLong

private val connectionIdCounter: AtomicLong = AtomicLong(7000L)

/**
 * Returns the first stack frame from this package, or null if there is none.
 */
private fun washedStacktrace(e: Throwable) : String? {
   return e.stackTrace.firstOrNull {
      it.className.contains("com.jetbrains.toolbox.gateway.spaceport")
   }?.toString()
}
