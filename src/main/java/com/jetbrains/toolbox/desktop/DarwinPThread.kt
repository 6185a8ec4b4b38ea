/*
 * JNA binding for pthread_set_qos_class_self_np, loaded lazily and once, on first read of
 * instance.
 */
package com.jetbrains.toolbox.desktop

import com.sun.jna.Library
import com.sun.jna.Native

interface DarwinPThread : Library {
  fun pthread_set_qos_class_self_np(priority: Int, relativePriority: Int): Int

  companion object {
    val instance: DarwinPThread by lazy {
      Native.load(DarwinPThread::class.java)
    }
  }
}
