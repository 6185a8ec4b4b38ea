/*
 * Names FastThreadLocalThreads as the prefix, a factory number taken once from the shared counter,
 * and then a per-thread number; for example, the second factory's third thread is "prefix 2-3".
 */
package com.intellij.station.comms.common.netty.util

import io.netty.util.concurrent.FastThreadLocalThread
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NettyThreadFactory(namePrefix : String, outerCounter: AtomicInteger) : ThreadFactory {
  private val namePrefix = "$namePrefix ${outerCounter.incrementAndGet()}-"
  private val innerCounter = AtomicInteger()
  override fun newThread(r: Runnable): Thread? {
    return FastThreadLocalThread(r, namePrefix + innerCounter.incrementAndGet())
  }
}
