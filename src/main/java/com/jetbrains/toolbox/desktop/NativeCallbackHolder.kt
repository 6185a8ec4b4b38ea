/*
 * Strongly references every held JNA callback for the object's lifetime; hold returns its
 * argument.
 */
package com.jetbrains.toolbox.desktop

import com.sun.jna.Callback

object NativeCallbackHolder {
  private val nativeCallbacks = mutableListOf<Callback>()
  fun <T : Callback> hold(callback: T): T {
    nativeCallbacks += callback
    return callback
  }
}
