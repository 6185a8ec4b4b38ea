package com.jetbrains.toolbox.entry

import kotlin.system.exitProcess

/**
 * The separate UI process's main class (started by [FrontendLauncher]): it notes when the process
 * started, so that the first shown window can report how long it took, and runs [ToolboxFrontendEntry]
 * until the process is ended.
 */
object ToolboxProcessEarlyEntry {
  val earliestTimestamp: Long = System.nanoTime()

  @Volatile
  var startupTimeReported: Boolean = false

  @JvmStatic
  fun main(args: Array<String>) {
    if (ToolboxFrontendEntry.startToolboxMain(args, ToolboxProcessEarlyEntry::class.java.classLoader) == null) exitProcess(1)
    // The UI runs on daemon threads (coroutines, and AWT ends itself while no window is up yet), so the
    // process is kept until its exit trigger ends it (when the backend's socket closes).
    Thread.currentThread().join()
  }
}
